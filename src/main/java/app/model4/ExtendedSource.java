/*
 * Adds per-slot tier, values array and position to item, transport, read-only, text and border
 * lookups.
 */
package app.model4;

public interface ExtendedSource extends ItemDataSource, Transport, ReadOnlySource, TextSource, BleReadCallback {
    byte getTier(int slot);
    int[] getValues(int slot);
    int getPosition(int slot);
}
