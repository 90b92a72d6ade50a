package app.tablefield.event;

import android.view.View;

/**
 * Listener for actions on a table.
 * 
 */
public interface TableActionListener {

  /**
   * Notifies the listener that a new row is selected.
   * 
   * @param index
   *          The data index for the newly selected row
   */
  void onRowSelected(final int index);
  /**
   * Notifies the listener that a row should be deleted.
   * @param rowIndex The index of the row being deleted
   */
  void onRowDelete(final int rowIndex);

  /**
   * Notifies the listener that the value of a cell has changed
   *
   * @param dataIdx the data index of the changed cell
   * @param value the new value of the cell
   */
  void onCellValueChanged(final int dataIdx, final int column, String value);

  /**
   * Notifies the listener of changed values.
   * @param current the current values
   */
  void onValuesChanged(final String[] current);
  
  /**
   * Notifies the listener that a cell has been edited.
   * 
   * @param dataIdx
   *          the data index of the edited cell
   */
  void onCellEdited(final int dataIdx, final int column);

  /**
   * Notifies the listener that a row has been long pressed.
   *
   * @param dataIdx
   *          The data index for the long pressed row
   */
  void onRowLongPressed(int dataIdx);

  /**
   * Notifies the listener show a tooltip.
   *
   * @param view The view on which a tooltip was invoked.
   * @param message The message to be shown in the tooltip.
   */
  void showTooltip(final View view, final String message);

  /**
   * Notifies the listener to show a detail dialog.
   *
   * @param view The view on which a detailed dialog must be shown.
   * @param message The information to be shown.
   */
  void showDetailDialog(final View view, final String message);

  /**
   * Notifies the listener to enable or disable the detailed view dialog
   */
  void setDetailButtonEnabled(final boolean enabled);


}
