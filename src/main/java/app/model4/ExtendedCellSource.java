/*
 * Adds a per-index marked flag and int values array to item, frame, transport, read-only, text and
 * border lookups.
 */
package app.model4;

public interface ExtendedCellSource extends ItemDataSource, FrameSource, Transport, ReadOnlySource, TextSource, BleReadCallback {
    boolean isMarked(int index);
    int[] getValues(int index);
}
