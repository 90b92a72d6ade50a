/*
 * Adds per-index subtitle text and a short sort key to pinned-flag and header-text lookups.
 */
package app.model4;

public interface DayCellView extends TextSource {
    String getSubtitle(int index);

    short getSortKey(int index);
}
