package app.model4;

/**
 * Text colour and precision (trend) mode of a gauge's value per index; ImageCellModel and SingleImageCellModel do not extend it.
 */
public interface SlotSource {
    int getTextColor(int index);
    byte getPrecisionCode(int index);
}
