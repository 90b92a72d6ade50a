package app.tablefield.event;

import android.view.View;

/**
 * Set of callbacks for interactions with the cells of the table.
 */

 public interface CellCallback {
    /**
     * For whenever a cell has its focus state updated.
     * @param cell The cell of the focus state changed
     * @param hasFocus If the cell currently has focus
     */
    void onFocusChanged(final View cell, final boolean hasFocus);

    /**
     * When a view is tapped.
     * @param view The view tapped.
     */
    void onViewTapped(final View view);

    /**
     * When an item is clicked.
     * @param row The clicked row.
     */
    void onItemClicked(final int row);

    /**
     * For whenever a tooltip has to be shown for a cell.
     * @param row Cell view
     * @param content Cell content
     */
    void showTooltip(final View row, final String content);

    /**
     * For whenever a detail dialog has to be shown for a cell.
     * @param row Cell view
     * @param content Cell content
     */
    void showDetailDialog(View row, String content);

    /**
     * When no focusable cell follows the given one in its row (KeyHandler.handleRowEnd).
     * @param cell The last focusable cell of the row
     */
    void onRowEnd(View cell);

    /**
     * When an edited cell's text passes its validation.
     * @param cell The cell edited
     * @param value Its text
     */
    void onFieldValid(View cell, String value);

    /**
     * When an edited cell's text fails its validation.
     * @param cell The cell edited
     * @param value Its text
     */
    void onFieldInvalid(View cell, String value);
}
