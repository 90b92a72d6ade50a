package app.model4;

/**
 * Value cell model.
 */
public interface ValueCellModel extends CellModel, IndexSource, CellAttributes, TextFlagSource, SlotSource {
    //  Value-specialized cell model with cell attributes, caption flags, and slot bits.
}
