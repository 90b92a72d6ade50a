package app.model4;

/**
 * Multi-text cell model.
 */
public interface MultiTextCellModel extends CellModel, IndexSource, CellAttributes, TextFlagSource, FloatTextSource, SlotSource {
    // Multi-text specialization with cell attributes, caption flags, and slot bits.
}
