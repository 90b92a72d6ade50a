/*
 * Adds per-slot values arrays and one unindexed flags byte to item, transport, read-only, text and
 * border lookups.
 */
package app.model4;

public interface ExtendedSource2 extends ItemDataSource, Transport, ReadOnlySource, TextSource, BleReadCallback {
    int[] getValues(int slot);
    byte getFlags();
}
