/*
 * Adds per-index amount and limit doubles, a repeat count, note and caption text, and active and
 * hidden flags to transport, item, read-only and selectable lookups.
 */
package app.model4;

/**
 *
 * Combined numeric source.
 */
public interface NumericSource extends Transport, ItemDataSource, ReadOnlySource, Selectable {
    double getAmount(int index);

    String getNote(int index);

    int getRepeat(int index);

    double getLimit(int index);

    boolean isActive(int index);

    String getCaption(int index);

    boolean isHidden(int index);
}
