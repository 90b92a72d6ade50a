package app.model4;

/**
 * Image+text cell model.
 */
public interface ImageTextCellModel extends CellModel, ObjectSource, CellAttributes, TextFlagSource, SlotSource {
    // Image+text specialization with cell attributes, caption flags, and slot bits.
}
