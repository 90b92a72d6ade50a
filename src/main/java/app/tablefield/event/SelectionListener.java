package app.tablefield.event;

/**
 * Listener for the selection state of a row.
 */
public interface SelectionListener {

    /**
     * The selection state of a row changed.
     *
     * @param dataIdx
     *          The data index of the row
     * @param selected
     *          If this row is selected or deselected
     */
    void onSelectionChanged(final int dataIdx, boolean selected);
}
