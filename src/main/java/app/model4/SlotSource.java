package app.model4;

/**
 * Slot and bits per index; ImageCellModel and SingleImageCellModel do not extend it.
 */
public interface SlotSource {
    int getSlot(int index);
    byte getBits(int index);
}
