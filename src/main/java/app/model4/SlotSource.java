package app.model4;

/**
 * Text colour and trend mode (TrendView: 0 none, 1..5 the arrow's direction) of a gauge's value
 * per index; ImageCellModel and SingleImageCellModel do not extend it.
 */
public interface SlotSource {
    int getTextColor(int index);
    byte getTrendMode(int index);
}
