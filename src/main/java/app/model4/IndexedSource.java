/*
 * Adds per-slot index base and byte category to item, transport, grade and border lookups.
 */
package app.model4;

public interface IndexedSource extends ItemDataSource, Transport, GradeSource, BleReadCallback {
    int getIndexBase(int slot);
    byte getCategory(int slot);
}
