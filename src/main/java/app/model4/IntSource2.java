/*
 * Adds per-index row and column indices to item, transport and selectable lookups.
 */
package app.model4;

public interface IntSource2 extends ItemDataSource, Transport, Selectable {
    int getRowIndex(int index);
    int getColIndex(int index);
}
