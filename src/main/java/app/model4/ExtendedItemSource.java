package app.model4;

/**
 * Marker combination with no methods of its own; implementers satisfy all six parent interfaces.
 */
public interface ExtendedItemSource extends ItemDataSource, Transport, ReadOnlySource, FlagSource, TextSource, BleReadCallback {
    // Combines item data, transport, read-only state, flags, and text access.
}
