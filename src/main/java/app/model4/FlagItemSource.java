package app.model4;

/**
 * Marker combination with no methods of its own; implementers supply flags, item data and borders.
 */
public interface FlagItemSource extends FlagSource, ItemDataSource, BleReadCallback {
    // Combined flagged item source.
}
