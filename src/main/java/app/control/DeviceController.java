package app.control;

import app.bluetooth.callback.ConnectionListener;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;

/**
 * A table screen as its table model's listener: it receives connection, shutdown and read
 * callbacks and the row and cell changes below, under the names both table views implement.
 */
public interface DeviceController extends ConnectionListener, ShutdownCallback, ReadCallback {
    /** A row was added at rowIdx. */
    void addTableRow(int rowIdx);

    /** One cell changed. */
    void updateTableCell(int rowIdx, int colIdx);

    /** The row at rowIdx was removed. */
    void removeTableRow(int rowIdx);

    /** The search field of a column takes the focus. */
    void focusSearchField(int colIdx);

    /** A cell takes the focus. */
    void focusCell(int rowIdx, int colIdx);

    /** Selects a row and scrolls to it. */
    void selectAndScrollToRow(int rowIdx);

    /** Switches to the detail view of the row. */
    void showDetailView(int rowIdx);

    /** Scrolls to the row on the next layout pass and focuses the cell. */
    void scrollToRow(int rowIdx, int colIdx);

    /** Applies the row's colours. */
    void applyRowColors(int rowIdx);

    void clearRowSelection(int rowIdx);

    /** All items changed. */
    void refreshAllItems();

    /** Back from the detail view to the table. */
    void showTableView();

    /** The switch button follows the selected row. */
    void updateSwitchButton();

    /** The whole table is reloaded. */
    void reloadTable();

    void sendCommands(String[] commands);
}
