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
    void vibrate(int rowIdx);

    /** One cell changed. */
    void setVolume(int rowIdx, int colIdx);

    /** The row at rowIdx was removed. */
    void removeTableRow(int rowIdx);

    /** The search field of a column takes the focus. */
    void go(int colIdx);

    /** A cell takes the focus. */
    void modify(int rowIdx, int colIdx);

    /** Selects a row and scrolls to it. */
    void open(int rowIdx);

    /** Switches to the detail view of the row. */
    void select(int rowIdx);

    /** Scrolls to the row on the next layout pass and focuses the cell. */
    void setRange(int rowIdx, int colIdx);

    /** Applies the row's colours. */
    void setMode(int rowIdx);

    void clearRowSelection(int rowIdx);

    /** All items changed. */
    void wake();

    /** Back from the detail view to the table. */
    void mute();

    /** The switch button follows the selected row. */
    void toggle();

    /** The whole table is reloaded. */
    void wipe();

    void sendCommands(String[] commands);
}
