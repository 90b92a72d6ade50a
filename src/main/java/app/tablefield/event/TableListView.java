/*
 * A RecyclerView that shows a table's data rows through a TableAdapter. It also builds a
 * column-header row and a search row and hands them out through getHeaderTableRow and
 * getSearchTableRow. It acts as the listener for cell fields, search fields and rows, and turns
 * clicks, long clicks, focus moves and value changes into calls on the TableActionListener, using
 * the model's selected row index as the current selection. Edits to text cells can be buffered in
 * pendingEntries and are sent when focus leaves the row or the column, or when commitPendingValues
 * runs. Column weights come from the model, with this view measuring text widths, and rebuildTable
 * recomputes them and swaps in a new adapter.
 */
package app.tablefield.event;

import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.TableAutoSuggestEditText;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.table.TableColumnHeader;
import com.zenlaro.client.android.ui.table.widget.TableEditText;

import accessibility.AccessibilityHelper;
import app.answers.DialogAnswerField;
import app.answers.DropDownAnswerField;
import app.core2.ZenlaroClientProxy;
import ui.search.SearchDateEditText;
import app.events3.ErrorLog;
import app.form4.ChoiceOption;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.quiz.model.QuizData;
import app.radio.BaseScreenView;
import app.ui.fields.FormFieldView;
import app.tablefield.TableFieldDate;
import app.tablefield.TableFieldDropdown;
import app.text.TextMetrics;
import app.text.TextWidthMeasurer;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import model.PositionException;
import screen.Refreshable;
import app.base.date.DateEditText;
import ui.search.DropDownEditText;
import ui.search.SearchEditText;
import ui.search.SearchFocusListener;
import ui.search.SelectEditText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p/>
 * visibility of the search fields is handled here
 */
public class TableListView extends RecyclerView implements View.OnClickListener, View.OnLongClickListener,
        SelectionListener, app.radio.SelectionListener,
        CellCallback, SearchFocusListener, TextWidthMeasurer {

  private static final String TAG = TableListView.class.getSimpleName();

  /**
   * Fixed at construction from the model; it sizes both cellViews and columnHeaders, so every
   * column index passed to this class must be below it.
   */
  private final int columnCount;

  /**
   * The search-row field for each column, by column index. A slot stays null for hidden columns
   * and for columns whose setup threw PositionException, so every reader checks for null or relies
   * on the column being shown.
   */
  private final View[] cellViews;

  /**
   * Header views by column index, filled only by rebuildHeaders(false); a slot is null where the
   * column was skipped.
   */
  private final TableColumnHeader[] columnHeaders;

  /**
   * Replaced on each rebuildTable and set to null by refreshCellViews. While it is null,
   * scrollToRowPosition does nothing, and updateHeaders and refreshAdapter need rebuildTable to
   * have run again first.
   */
  private TableAdapter adapter;

  private final TableOptions visibilityRules;

  private final TableActionListener eventHandler;

  private final TableRow headerRow;

  private final TableRow searchRow;

  private final QuizData tableModel;

  private final int cellPaddingPx;

  private final int marginPx;

  private final int dividerPx;

  private final Canvas2 styleProvider;

  private final ValueSource fieldStyles;

  /**
   * Shared with the adapter and keyed by KeyHandler.buildCellKey(row, column). onFieldInvalid adds
   * the rejected text, and onFieldValid and the commit runnables remove the entry again.
   */
  private final Hashtable<String, String> invalidScreenValues;

  private final Refreshable refreshTarget;

  /**
   * Buffered text-cell edits. Only the newest entry is ever reported; whoever reports it also
   * clears the list, so older entries are dropped.
   */
  private final List<CellInfo> pendingEntries = new ArrayList<CellInfo>();

  private final boolean readOnly;

  /**
   * The width last passed in. rebuildTable compares against it to decide whether the column
   * weights must be recomputed.
   */
  private int availableWidth;

  private int contentWidth;

  /**
   * One weight per column, 0 for a column that takes no space. It sizes the header and search
   * cells, decides which of them are added to their rows, and is handed to each new adapter.
   */
  private int[] columnWeights;

  private final app.radio.SelectionListener focusListener;

  private final ErrorLog errorLog;

  private boolean editable;

  private final BaseScreenView validationListener;

  private LinearLayoutManager layoutManager;

  /**
   * Stays -1 until a scroll state change or scrollToRowPosition records a position; restoreScroll
   * returns to it.
   */
  private int firstVisibleIndex = -1;

  /**
   * The row or cell last clicked or focused in the table body. Focus on a search field resets it
   * to null. collapseAll and rebuildTable use it to dismiss popups, and onFocusChanged uses it
   * while navigating by keys.
   */
  private View selectedView;

  public TableListView(Context context, boolean isEditable, QuizData tableModel, int width,
                       TableOptions options, TableActionListener eventHandler,
                       ErrorLog errorLog, View field, boolean readOnly, Refreshable target,
                       Hashtable<String, String> invalidScreenValues,
                       app.radio.SelectionListener focusListener,
                       BaseScreenView validationListener) {

    // The context is wrapped in the vertical-recycler style before anything else is built, so
    // views created from getContext() pick up that theme.
    super(new ContextThemeWrapper(context, R.style.VerticalRecyclerView));

    this.errorLog = errorLog;
    this.focusListener = focusListener;
    this.validationListener = validationListener;
    this.invalidScreenValues = invalidScreenValues;
    this.readOnly = readOnly;
    this.editable = isEditable;
    // A read-only table gets no refresh target, and so neither do its search fields or its
    // adapter.
    this.refreshTarget = readOnly ? null : target;

    this.tableModel = tableModel;
    styleProvider = this.tableModel.getCanvas();
    fieldStyles = this.tableModel.getValueSource();

    columnCount = this.tableModel.getColumnCount();

    // Two 6dp paddings, each cut to whole pixels before they are added. If dpToPx(6) gave 12.5,
    // the padding would be 24, and a width of 1000 would leave contentWidth at 976.
    cellPaddingPx = (int) DisplayUtils.dpToPx(6) + (int) DisplayUtils.dpToPx(6);

    availableWidth = width;
    contentWidth = availableWidth - cellPaddingPx;

    visibilityRules = options;

    dividerPx = (int) DisplayUtils.dpToPx(1);

    // Rounded rather than truncated, unlike the cell padding above.
    marginPx = Math.round(DisplayUtils.dpToPx(5));

    cellViews = new View[columnCount];
    columnHeaders = new TableColumnHeader[columnCount];

    // One params object is shared by the header row and the search row, so a change to it affects
    // both.
    final TableRow.LayoutParams parms =
      new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    parms.bottomMargin = parms.topMargin = UiDimens.cellMargin;

    headerRow = new TableRow(getContext());
    headerRow.setLayoutParams(parms);
    headerRow.setPadding(0, UiDimens.cellMargin, 0, UiDimens.cellMargin);
    headerRow.setBackgroundColor(styleProvider.getInactiveColor());

    searchRow = new TableRow(getContext());
    searchRow.setLayoutParams(parms);

    this.eventHandler = eventHandler;

    // The weights must exist before rebuildHeaders runs, because it sizes and filters every header
    // and search cell by them. Passing this lets the model measure text through measure().
    columnWeights = this.tableModel.computeColumnWeights(contentWidth, marginPx, this);

    // false makes rebuildHeaders create the search fields and headers, not just lay out existing
    // ones.
    rebuildHeaders(false);

    setFadingEdgeLength(12);
    setVerticalFadingEdgeEnabled(true);

    // The list itself takes no focus, and FOCUS_AFTER_DESCENDANTS lets cell fields take it first.
    setFocusableInTouchMode(false);
    setFocusable(false);

    layoutManager = new LinearLayoutManager(context);

    setLayoutManager(layoutManager);
    setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    // The adapter shares the same weights array and uses this view as its callback, so row and
    // cell events come back into the methods below.
    setAdapter(
      adapter = new TableAdapter(
        getContext(), editable, this.tableModel, this,
        columnWeights, styleProvider, errorLog, refreshTarget,
        invalidScreenValues, focusListener, validationListener));
    if (AccessibilityHelper.isAccessibilityEnabled()) AccessibilityHelper.makeAccessible(this);
    // Brings the model's selected row into view when the table first appears.
    scrollToSelectedItem();
  }

  /**
   * Row clicks select the row, and clicks on cells are routed through onFocusChanged. In read-only
   * mode, a row whose filter index is -1 ignores the click. Other rows are reported with
   * showDetails false, so clicking the row that is already selected reports a delete.
   */
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    if (v instanceof SelectableRow) {
      final SelectableRow row = (SelectableRow) v;
      // Every SelectableRow must carry an Integer under tag_table_row_idx; unboxing a missing tag
      // throws.
      int rowIdx = (Integer) row.getTag(R.id.tag_table_row_idx);
      Log.d(TAG, "clicked row with rowIdx: " + rowIdx);
      if (readOnly) {
        final int filterId = this.tableModel.getRowFilterIndex(rowIdx);
        if (filterId == -1) {
          return;
        }
        row.applySelection(true);
        notifyRowSelected(rowIdx, false);

      } else {
        KeyboardHelper.hideCurrentKeyboard();
        row.requestFocus();
        final int position = this.tableModel.getItemTree().indexOf(rowIdx);
        // isLastRowIndex means the row is the bottom attached child, not the last data row, so a
        // row clipped at the bottom of the list is scrolled to the top.
        if (isLastRowIndex(rowIdx) && position != tableModel.getFocusedPosition()) {
          scrollToRowPosition(position);
        }
        // The old row is un-highlighted before the new one is highlighted and reported, while the
        // model still holds the old index that notifyRowSelected compares against.
        deselectCurrentRow();
        row.applySelection(true);
        notifyRowSelected(rowIdx, true);
        selectedView = v;
      }
    } else if (KeyHandler.hasCellPosition(v)) {
      KeyboardHelper.hideCurrentKeyboard();
      onFocusChanged(v, true);
    }
  }

  @Override
  public void onItemSelected(View v, Object value) {
    if (KeyHandler.hasCellPosition(v)) {
      int rowIdx = ((CellCoordinates) v.getTag()).getRow();
      int colIdx = ((CellCoordinates) v.getTag()).getColumn();
      Log.d(TAG, "View: " + v);
      // When the edited cell's row is no longer attached, the buffered edit is committed and the
      // soft keyboard is hidden, because no row focus change will come to flush it.
      if (findRowByRowIdx(rowIdx) == null) {
        commitPendingValues();
        if (v instanceof ValidatedEditText) {
          ((InputMethodManager) ZenlaroClientProxy.getInstance().getActivity().
            getSystemService(
              Context.INPUT_METHOD_SERVICE)).
            hideSoftInputFromWindow(v.getApplicationWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (v instanceof FormFieldView) {
          final AutoCompleteTextView text = ((FormFieldView) v).getStepperEditText();
          if (text != null) {
            ((InputMethodManager) ZenlaroClientProxy.getInstance().getActivity().
              getSystemService(
                Context.INPUT_METHOD_SERVICE)).
              hideSoftInputFromWindow(text.getApplicationWindowToken(),
                                      InputMethodManager.HIDE_NOT_ALWAYS);
          }
        }
      }
      Log.d(TAG, "onValueChanged(rowIdx: " + rowIdx + ", colIdx: " + colIdx + ")   value " +
                 (String) value);
      // live value changes until field content is complete -> one per row change
      if ((v instanceof TableEditText) || (v instanceof TableAutoSuggestEditText)) {
        final Boolean logChangeImmediately =
          (Boolean) v.getTag(R.id.tag_timerbased_valuechange);
        // The timer tag marks a change that has already waited out its delay. It is cleared so the
        // next keystroke is buffered again, and the value goes straight to the handler. Without
        // the tag, the value only joins pendingEntries.
        if (logChangeImmediately != null && logChangeImmediately) {
          // within timer-value-changelistener after "timeout"
          v.setTag(R.id.tag_timerbased_valuechange, null);
          eventHandler.onCellValueChanged(rowIdx, colIdx, (String) value);
        } else {
          // stored/ready for log sending, changelistener for timer
          pendingEntries.add(new CellInfo(rowIdx, colIdx, (String) value));
        }
      } else {
        // Cells that are not free-text fields, such as choices and dates, report every change at
        // once.
        eventHandler.onCellValueChanged(rowIdx, colIdx, (String) value);
      }
    } else { // search field has been changed
      final String[] searchValues = collectSearchValues(false);
      // log all search values
      eventHandler.onValuesChanged(searchValues);
    }

  }

  /**
   * Click on {@link SelectableRow}
   */
  @Override
  public void onItemClicked(final int rowIdx) {
    Log.d(TAG, "onSelectRowByTableRow rowIdx: " + rowIdx);
    // Read only for the log; the selection comparison happens later in notifyRowSelected.
    final int currentRowIdx = tableModel.getSelectedRowIndex();

    Log.d(TAG, "onSelectRowByTableRow currentRowIdx: " + currentRowIdx);

    final SelectableRow row = findRowByRowIdx(rowIdx);

    // Rows scrolled out of the attached children cannot be found, so selection by index works only
    // for rows currently laid out.
    if (row == null) {
      Log.d(TAG, "could not find row with rowIdx: " + rowIdx);
      return;
    }

    // Unlike the editable click path, this neither moves focus nor remembers selectedView, and it
    // does not check readOnly.
    final int position = tableModel.getItemTree().indexOf(rowIdx);

    if (isLastRowIndex(rowIdx) && position != tableModel.getFocusedPosition()) {
      scrollToRowPosition(position);
    }

    deselectCurrentRow();

    row.applySelection(true);

    notifyRowSelected(rowIdx, true);
  }

  /**
   * Collect and clear the search values and pass them to the event handler.
   */
  public void sendSearchValues() {
    // true resets each search field before it is read, so the handler receives the values of the
    // cleared fields.
    final String[] searchValues = collectSearchValues(true);
    eventHandler.onValuesChanged(searchValues);
  }

  /**
   * Collect values of search fields and clear them if cleanFields is true.
   *
   * @return search values as string array
   */
  private String[] collectSearchValues(boolean cleanFields) {
    // One slot per column. A slot stays null for hidden columns, for unrecognised view types, and
    // for icon positions other than 0, 1 and 2.
    final String[] values = new String[columnCount];
    for (int i = 0; i < columnCount; i++) {
      if (cellViews[i] != null) { // If search fields are disabled, cellViews are null
        if (cellViews[i] instanceof DialogAnswerField) {
          final SelectEditText dialogField = (SelectEditText) cellViews[i];
          if (cleanFields) {
            dialogField.resetSelection();
          }
          int selectedPosition = dialogField.getSelectedAnswerItemIndex();
          // In icon mode, positions 0, 1 and 2 map to the three fixed codes, so position 2 sends
          // "X". Without icons, the position indexes the column's options, so position 2 sends
          // getColumnOptions(i)[2].getValue(), and a negative position sends null.
          if (dialogField.isIconsEnabled()) {
            switch (selectedPosition) {
              case 0://NO SELECTION
                values[i] = "CODE_CHKBOX_NOFILTER";
                break;
              case 1://UNSELECTED
                values[i] = "CODE_CHKBOX_UNSELECTED";
                break;
              case 2://SELECTED
                values[i] = "X";
                break;
            }
          } else {
            if (selectedPosition >= 0) {
              values[i] = tableModel.getColumnOptions(i)[selectedPosition].getValue();
            } else {
              values[i] = null;
            }
          }
        } else if (cellViews[i] instanceof SearchEditText) {
          if (cleanFields) {
            ((SearchEditText) cellViews[i]).clearText();
          }
          values[i] = ((SearchEditText) cellViews[i]).getSearchValue();
        } else if (cellViews[i] instanceof DateEditText) {
          if (cleanFields) {
            ((SearchDateEditText) cellViews[i]).clearText();
          }
          values[i] = ((DateEditText) cellViews[i]).getDateAsString();
        }
      }
    }
    for (int i = 0; i < values.length; i++) {
      Log.d(TAG, "searchColumnValue[" + i + "]=" + values[i]);
    }
    return values;
  }

  @Override
  public void onScrollStateChanged(int value) {
    super.onScrollStateChanged(value);
    // Recorded on each scroll state change so that rebuildTable can return to this position
    // through restoreScroll.
    firstVisibleIndex = getFirstVisiblePosition();
  }

  public void refreshCellViews() {

    // Only the field is cleared; the RecyclerView keeps the adapter it already has.
    adapter = null;

    // The reset is posted to run on a later pass of the UI message loop. Dropdown answers are
    // reset, and date popups and dropdown dialogs are dismissed.
    post(new Runnable() {
      @Override
      public void run() {
        if (cellViews != null) {
          for (int i = 0; i < cellViews.length; i++) {
            if (cellViews[i] instanceof DropDownAnswerField) {
              ((DropDownAnswerField) cellViews[i]).reset();
            } else if (cellViews[i] instanceof DateEditText) {
              ((DateEditText) cellViews[i]).dismissPopup();
            } else if (cellViews[i] instanceof DropDownEditText) {
              ((DropDownEditText) cellViews[i]).dismissDialog();
            }
          }
        }
      }
    });
  }

  public void focusCell(int columnIndex) {
    // Works only when search fields are shown. columnIndex must name a column with a search view,
    // or the call dereferences null. Only text search fields toggle the keyboard.
    if (visibilityRules.getShowSearchFields()) {
      cellViews[columnIndex].requestFocus();
      if (cellViews[columnIndex] instanceof SearchEditText) {
        KeyboardHelper.toggleKeyboard(cellViews[columnIndex]);
      }
    }
  }

  /**
   * A linear scan over the attached children only. It returns null for rows that are recycled or
   * off screen.
   */
  public SelectableRow findRowByRowIdx(int rowIdx) {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View view = getChildRow(i);
      if (view instanceof SelectableRow) {
        final SelectableRow row = (SelectableRow) view;
        final int rowIdxTag = (Integer) row.getTag(R.id.tag_table_row_idx);
        if (rowIdxTag == rowIdx) {
          return row;
        }
      }
    }
    return null;
  }

  /**
   * Attached children may be LinearLayout wrappers. For those, the first child is returned, so a
   * wrapper at index 3 holding a SelectableRow yields that row. Other children are returned as
   * they are, and an index beyond the children falls through to getChildAt, which gives null.
   */
  public View getChildRow(int index) {
    if ((getChildCount() > index) &&
        (super.getChildAt(index) instanceof LinearLayout)) {
      return ((LinearLayout) super.getChildAt(index)).getChildAt(0);
    }
    return super.getChildAt(index);
  }

  /**
   * True as soon as any column has a positive weight, and false for an empty or all-zero weights
   * array.
   */
  public boolean hasVisibleColumns() {
    for (int i = 0; i < columnWeights.length; i++) {
      if (columnWeights[i] > 0) {
        return true;
      }
    }
    return false;
  }

  public void updateHeaders(CellCoordinates cc) {
    // Sort state is copied from the model's item tree onto each existing header before the rows
    // are rebound.
    if (visibilityRules.getShowColumnHeaders()) {
      final int count = columnHeaders.length;
      for (int i = 0; i < count; i++) {
        final TableColumnHeader h = columnHeaders[i];
        // hidden columns have no header
        if (h != null) {
          h.setSorted(tableModel.getItemTree().isSelected(i));
          h.setSortOrder(tableModel.getItemTree().isAscending(i));
        }
      }
    }

    adapter.notifyDataSetChanged();

    requestLayout();

  }

  public void refreshAdapter() {
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean onLongClick(View v) {
    Log.d(TAG, "view=" + v);
    if (v == null || readOnly) {
      return false;
    }
    KeyboardHelper.hideCurrentKeyboard();

    final Object o = v.getTag();
    if (o == null) {
      return false;
    }

    Integer rowIdx = null;
    if (o instanceof CellCoordinates) {
      rowIdx = ((CellCoordinates) o).getRow();
    } else if (o instanceof DataPosition) {
      rowIdx = ((DataPosition) o).getDataIndex();
    }

    if (rowIdx != null) {
      deselectCurrentRow();
      KeyboardHelper.hideCurrentKeyboard();
      final SelectableRow row = findRowByRowIdx(rowIdx);
      if (row != null) {
        // The focused text is validated and posted before the row may be reset, so an edit in
        // progress is not lost.
        commitFocusedValue();
        if (rowIdx == tableModel.getSelectedRowIndex()) {
          // A cell that cannot hold focus in touch mode passes focus to the row's first child
          // before the row is reset.
          if (!v.isFocusable() && v.isInTouchMode()) {
            row.getChildAt(0).requestFocus();
          }
          row.applySelection(false);
          tableModel.resetRow(rowIdx);
          eventHandler.onRowDelete(rowIdx);
          eventHandler.setDetailButtonEnabled(false);
          if (v.isFocusable() && v.isFocused()) {
            v.clearFocus();
          }
        } else {
          row.applySelection(true);
          notifyRowSelected(rowIdx, true);
        }

      }
      return true;
    }

    return false;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  public void setTableHeadersVisibility(boolean value) {
    headerRow.setVisibility(value ? VISIBLE : GONE);
  }

  public int[] getColumnWeights() {
    return columnWeights;
  }

  public View getCurrentSelectedListItemView() {
    return selectedView;
  }

  public int getFirstVisiblePosition() {
    // Gives -1, RecyclerView.NO_POSITION, when no item is visible.
    return layoutManager.findFirstVisibleItemPosition();
  }

  /**
   * This returns the focused edit text's value without validating or reporting it.
   * commitFocusedValue reports the value once validated.
   */
  public CellInfo getFocusChangeValueFromCurrentTableListView() {
    // Scans attached rows, skipping child 0 of each row. For each later child that is a ViewGroup,
    // it checks the first inner view. Only a focused text cell with a CellCoordinates tag is
    // returned, and null is returned otherwise.
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View view = getChildRow(i);
      if (view instanceof SelectableRow) {
        final SelectableRow row = (SelectableRow) view;
        final int colCount = row.getChildCount();
        for (int j = 1; j < colCount; j++) {
          View v = row.getChildAt(j);
          if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            if (vg.getChildCount() > 0) {
              final View u = vg.getChildAt(0);
              if ((u instanceof TableEditText || u instanceof TableAutoSuggestEditText) &&
                  (u.isFocused())) {
                final CellCoordinates tag = (CellCoordinates) u.getTag();
                if (tag != null) {
                  return new CellInfo(tag.getRow(), tag.getColumn(),
                                      ((EditText) u).getText().toString());
                }
              }
            }
          }
        }
      }
    }
    return null;
  }

  public TableRow getHeaderTableRow() {
    return headerRow;
  }

  public TableRow getSearchTableRow() {
    return searchRow;
  }

  /**
   * Notify clients that a row has been selected; selecting the already selected row
   * without requesting details triggers the row delete.
   */
  private void notifyRowSelected(int rowIdx, boolean showDetails) {
    // Read before any handler call, so the check compares against the selection that existed
    // before this event. With row 4 selected, a read-only click on row 4 reports onRowDelete(4),
    // and a click on row 5 reports onRowLongPressed(5).
    final int oldRowSelectionIdx = tableModel.getSelectedRowIndex();
    // if new selection is as the old , so delete the row
    Log.i("TABLEUPDATE", "TableListView: oldRowSelectionIdx = " + oldRowSelectionIdx +
                         "  newRowSelectionIdx = " + rowIdx);


    if (oldRowSelectionIdx == rowIdx && !showDetails) {
      //Delete row at current index
      eventHandler.onRowDelete(rowIdx);
    } else {// select row
      if (!readOnly) {
        eventHandler.onRowLongPressed(rowIdx);
      } else {
        eventHandler.onRowLongPressed(rowIdx);
      }
    }
  }

  public void refreshHeaderValues() {
    // The largest font-size byte among columns with positive weight selects one theme color, which
    // every header shares.
    final List<Byte> inputModes = new ArrayList<Byte>();
    for (int col = 0; col < columnCount; col++) {
      if (this.columnWeights[col] > 0) {
        final byte type = tableModel.getColumnStyle(col).getFontSize();
        inputModes.add(type);
      }
    }
    final byte variantByte = ViewStyleHelper.getMaxByte(inputModes);
    final int variantColor = ViewStyleHelper.getThemeColor(variantByte);


    // Headers are rebound in place. Each shown column needs a header from rebuildHeaders(false),
    // so a column skipped there by PositionException would fail here.
    for (int col = 0; col < columnCount; col++) {
      if (!isHiddenColumn(col)) {
        final Color2 columnStyle = tableModel.getColumnStyle(col);
        final byte type = tableModel.getCellKind(col);
        final String label = tableModel.getColumnName(col);
        final boolean isSortable = tableModel.isSortable(col);
        final boolean isSorted = tableModel.getItemTree().isSelected(col);
        final boolean isAscending = tableModel.getItemTree().isAscending(col);

        columnHeaders[col].bind(tableModel.getCanvas(), tableModel.getValueSource(), columnStyle, type,
                                isSortable, isSorted, isAscending, label, col,
                                variantColor, false);

      }
    }
  }

  public void commitFocusedValue() {
    // Only the focused text cell is considered. Text that fails validation against the cell kind
    // and options is neither reported nor removed from the buffer.
    final CellInfo cellI = getFocusChangeValueFromCurrentTableListView();
    if (cellI != null) {
      try {
        final String value = cellI.getLabel();
        final int rowIdx = cellI.getRow();
        final int colIdx = cellI.getColumn();
        if (InputValidator.validate(
          value, tableModel.getCellKind(rowIdx, colIdx), true,
          getCellValueOptions(rowIdx, colIdx, tableModel))) {
          // Posted, so the invalid-value removal, the report and the clearing of pendingEntries
          // happen after the current event finishes, not inside this call.
          final Runnable runnable = new Runnable() {
            public void run() {
              invalidScreenValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
              eventHandler.onCellValueChanged(
                cellI.getRow(), cellI.getColumn(), cellI.getLabel());
              pendingEntries.clear();
            }
          };
          post(runnable);
        }
      } catch (PositionException e) { // ok , just do nothing

      }
    }
  }

  public void commitPendingValues() {
    // Only the newest entry is validated and reported. For buffered edits "a", "ab" and "abc" in
    // one cell, only "abc" is posted.
    final int count = pendingEntries.size();
    if (count > 0) {
      final CellInfo pending = pendingEntries.get(count - 1);
      if (pending != null) {
        try {
          final String value = pending.getLabel();
          final int rowIdx = pending.getRow();
          final int colIdx = pending.getColumn();
          if (InputValidator.validate(
            value, tableModel.getCellKind(rowIdx, colIdx), true,
            getCellValueOptions(rowIdx, colIdx, tableModel))) {
            final Runnable runnable = new Runnable() {
              public void run() {
                Log.d(TAG, "remove value from invalidScreenValues: " + value);
                invalidScreenValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
                eventHandler.onCellValueChanged(
                  pending.getRow(), pending.getColumn(), pending.getLabel());
              }
            };
            post(runnable);
          }
        } catch (PositionException e) {
          // ok , just do nothing
        }
      }
      // The list is cleared right away, whether or not the value passed, so a rejected value
      // leaves the buffer.
      pendingEntries.clear();
    }
  }

  @Override
  public void onFocusChanged(View v, boolean hasFocus) {
    if (v == null) {
      return;
    }
    // Taken before any selection change, because the checks below compare the target row with the
    // row selected when the event started.
    final int currentRowIdx = tableModel.getSelectedRowIndex();
    final Integer nextRowIdx = (Integer) v.getTag(R.id.tag_table_row_idx);
    Log.d(TAG, "found next focus view with rowIdx: " + nextRowIdx);

    // a field outside the rows (the search row) carries no row index: no row to focus
    final SelectableRow nextRow = nextRowIdx != null ? findRowByRowIdx(nextRowIdx) : null;
    if (nextRow == null) {
      Log.d(TAG, "could not find row with rowIdx: " + nextRowIdx);
      return;
    }

    if (readOnly) {
      // In read-only mode, only rows with a filter index other than -1 are selected, and they are
      // reported with showDetails false.
      final int filterId = this.tableModel.getRowFilterIndex(nextRowIdx);
      if (filterId != -1) {
        nextRow.applySelection(true);
        notifyRowSelected(nextRowIdx, false);
      }
    } else {
      if (!v.isFocusable() && v.isInTouchMode()) {
        nextRow.getChildAt(0).requestFocus();
      }
      final int count = pendingEntries.size();
      CellInfo entry = null;
      if (count > 0) {
        entry = pendingEntries.get(count - 1);
      }
      // Focus stays in the same row. A buffered edit is sent only when focus moves to another
      // column, so typing on in the same cell keeps buffering. The row selection is left
      // untouched.
      if (nextRowIdx == currentRowIdx) {
        // ensure pending value is sent
        final CellCoordinates c = (CellCoordinates) v.getTag();
        if (entry != null && c != null && entry.getColumn() != c.getColumn()) {
          eventHandler.onCellValueChanged(entry.getRow(), entry.getColumn(), entry.getLabel());
          pendingEntries.clear();
        }
        return;
      }
      if (entry != null) {
        // now focusing on another row
        if (!v.isInTouchMode()) {
          final TableRow row = findPreviousRow(nextRowIdx);
          if ((row != null && (Integer) row.getTag(R.id.tag_table_row_idx) != currentRowIdx)
              || (row == null && selectedView != null)) {
            return;
          }
        }
        // Sent without validation, unlike commitPendingValues.
        eventHandler.onCellValueChanged(entry.getRow(), entry.getColumn(), entry.getLabel());
        pendingEntries.clear();
      }
      // The same key-navigation check, repeated for the case where nothing was buffered.
      if (!v.isInTouchMode()) {
        final TableRow row = findPreviousRow(nextRowIdx);
        if ((row != null && (Integer) row.getTag(R.id.tag_table_row_idx) != currentRowIdx)
            || (row == null && selectedView != null)) {
          return;
        }
      }

      final int position = tableModel.getItemTree().indexOf(nextRowIdx);
      if (isLastRowIndex(nextRowIdx) && position != tableModel.getFocusedPosition()) {
        scrollToRowPosition(position);
      }

      final CellCoordinates coords = (CellCoordinates) v.getTag();
      if (coords != null) {
        // onCellEdited is posted, so it reaches the handler after the selection change below has
        // been reported.
        post(new Runnable() {
          @Override
          public void run() {
            eventHandler.onCellEdited(coords.getRow(), coords.getColumn());
          }
        });

      }
      deselectCurrentRow();
      nextRow.applySelection(true);

      notifyRowSelected(nextRowIdx, true);
      selectedView = v;
    }
  }

  /**
   * Finds the attached row after rowIdx, skipping at most one TableRow that is not a
   * SelectableRow. The SelectableRow test comes first because a selectable row is also a TableRow.
   * It returns null when rowIdx is the last attached child.
   */
  private SelectableRow findNextRow(int rowIdx) {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View view = getChildRow(i);
      if (view instanceof SelectableRow) {
        final SelectableRow row = (SelectableRow) view;
        final Integer rowIdxTag = (Integer) row.getTag(R.id.tag_table_row_idx);
        if (rowIdxTag != null && rowIdxTag == rowIdx && i < childCount - 1) {
          final View nextView = getChildRow(i + 1);
          if (nextView instanceof SelectableRow) {
            return (SelectableRow) nextView;
          } else if (nextView instanceof TableRow) {
            try {
              // An index past the children yields null from getChildRow; the catch also turns any
              // other failure into a null result.
              final View nextViewNext = getChildRow(i + 2);
              if (nextViewNext instanceof SelectableRow) {
                return (SelectableRow) nextViewNext;
              }
            } catch (Exception e) {
              // just return null
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Mirrors findNextRow in the other direction. The i > 1 guard keeps i - 2 from going below zero,
   * and the first attached row has no previous row.
   */
  public SelectableRow findPreviousRow(int rowIdx) {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View view = getChildRow(i);
      if (view instanceof SelectableRow) {
        final SelectableRow row = (SelectableRow) view;
        final int rowIdxTag = (Integer) row.getTag(R.id.tag_table_row_idx);
        if (rowIdxTag == rowIdx) {
          if (i > 0) {
            final View previousView = getChildRow(i - 1);
            if (previousView instanceof SelectableRow) {
              return (SelectableRow) previousView;
            } else if (previousView instanceof TableRow && i > 1) {
              final View previousViewPrevious = getChildRow(i - 2);
              if (previousViewPrevious instanceof SelectableRow) {
                return (SelectableRow) previousViewPrevious;
              }
            }
          }
        }
      }
    }
    return null;
  }

  @Override
  public void onViewTapped(View v) {
    // v must carry CellCoordinates. Focus goes to the first inner view, from index 1 on, in the
    // next attached row that accepts requestFocus. If none accepts, the method recurses with the
    // last container it examined, which carries the search on from the row named in that
    // container's tag.
    final CellCoordinates coordinates = (CellCoordinates) v.getTag();
    final int row = coordinates.getRow();
    final TableRow nextRow = findNextRow(row);
    if (nextRow != null) {
      final int count = nextRow.getChildCount();
      View nextView = null;
      for (int i = 1; i < count; i++) {
        nextView = nextRow.getChildAt(i);
        if (nextView instanceof ViewGroup) {
          final ViewGroup viewGroup = (ViewGroup) nextView;
          if (viewGroup.getChildCount() > 0 && viewGroup.getChildAt(0).requestFocus()) {
            return;
          }
        }
      }
      if (nextView != null) {
        onViewTapped(nextView);
      }
    }
  }

  @Override
  public void onSelectionChanged(int rowIdx, boolean selected) {
    // The keyboard is hidden and only the row index is passed on.
    KeyboardHelper.hideCurrentKeyboard();
    eventHandler.onRowSelected(rowIdx);
  }

  /**
   * Only the attached row's highlight changes; the model's selected index is left as it is.
   */
  public void deselectCurrentRow() {
    int currentSelectedRowIdx = tableModel.getSelectedRowIndex();

    if (currentSelectedRowIdx >= 0) {
      final SelectableRow currentRow = findRowByRowIdx(currentSelectedRowIdx);
      if (currentRow != null) {
        currentRow.applySelection(false);
      }
    }
  }

  public void scrollToColumnIndex(int index) {
    // The index is passed through the item tree's indexOf to get an adapter position, the same
    // mapping used for row indices.
    final int position = tableModel.getItemTree().indexOf(index);
    scrollToRowPosition(position);
  }

  public void setSearchValues(String[] values) {
    if (cellViews == null) {
      return;
    }
    // values is indexed by column and must be no longer than columnCount. Null entries are
    // skipped, and only EditText search views receive text.
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        if (cellViews[i] != null) {
          final View view = cellViews[i];
          if (view instanceof EditText) {
            ((EditText) view).setText(values[i]);
          }
        }
      }
    }
  }

  /**
   * Called with an adapter position after each scroll. When indexOf of that position equals the
   * selected row index and the row is attached, the highlight and the selection report are applied
   * again.
   */
  private void restoreSelection(int index) {
    final int dataIndex = tableModel.getItemTree().indexOf(index);
    if (dataIndex == tableModel.getSelectedRowIndex()) {
      final SelectableRow row = findRowByRowIdx(dataIndex);
      if (row != null) {
        deselectCurrentRow();
        row.applySelection(true);
        notifyRowSelected(dataIndex, true);
      }
    }
  }

  /**
   * True only when the row is the last attached child, so it depends on what is laid out right
   * now.
   */
  private boolean isLastRowIndex(int rowIdx) {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View view = getChildRow(i);
      if (view instanceof SelectableRow) {
        final SelectableRow row = (SelectableRow) view;
        final int rowIdxTag = (Integer) row.getTag(R.id.tag_table_row_idx);
        if (rowIdxTag == rowIdx) {
          if (i == (childCount - 1)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private View createCellView(final int column, final Color2 styleReference,
                              final byte variant, final byte answerType,
                              final ChoiceOption[] options,
                              final byte layout, final String label)
    throws PositionException {
    // A defined cell gets a filter view, and this class listens to its value and focus changes. A
    // cell that is not defined gets an empty LinearLayout, so the column still takes its weight in
    // the search row.
    if (tableModel.isCellDefined(column)) {
      final String sortKeyColumn = tableModel.getItemTree().getLabels()[column];
      final View result = KeyHandler.createFilterView(
        getContext(), tableModel.getColumnName(column),
        tableModel.getColorScheme(),
        tableModel.getCellKind(column),
        sortKeyColumn,
        styleReference,
        variant,
        answerType,
        options,
        errorLog,
        refreshTarget,
        tableModel.getCellFormat(column),
        tableModel.getSearchHint(column),
        styleProvider,
        fieldStyles, tableModel);

      // The four field types are checked in this order, and the first match decides which listener
      // setters run.
      if (result instanceof SearchEditText) {
        final SearchEditText field = (SearchEditText) result;
        field.setValueChangeListener(this);
        field.setSearchFieldFocusListener(this);
      } else if (result instanceof DropDownEditText) {
        final DropDownEditText dialog = (DropDownEditText) result;
        dialog.setValueChangeListener(this);
        dialog.setSearchFieldFocusListener(this);
      } else if (result instanceof SelectEditText) {
        final SelectEditText dialog = (SelectEditText) result;
        dialog.setValueChangeListener(this);
        dialog.setSearchFieldFocusListener(this);
      } else if (result instanceof SearchDateEditText) {
        final SearchDateEditText field = (SearchDateEditText) result;
        field.setValueChangeListener(this);
        field.setSearchFieldFocusListener(this);
      }
      if (AccessibilityHelper.isAccessibilityEnabled()) {
        // Accessibility readers hear the localized search prefix followed by the column label.
        AccessibilityHelper.setDescription(result, ZenlaroClientProxy.getInstance().getLocalizer
                ().strip("table-searchby") + " " + label ,false, false);
      }
      return result;
    } else {
      // create empty view
      LinearLayout view = new LinearLayout(getContext());

      if (AccessibilityHelper.isAccessibilityEnabled()) AccessibilityHelper.makeAccessible(view);

      return view;
    }
  }

  /**
   * Returns the labels of the cell's options, or null when getCellOptions fails. If a label lookup
   * fails partway, the array already built is returned with its remaining slots null.
   */
  private static String[] getCellValueOptions(int row, int col, QuizData tableModel) {
    String[] valueArray = null;
    final ChoiceOption[] valueOptions;
    try {
      valueOptions = tableModel.getCellOptions(row, col);
      valueArray = new String[valueOptions.length];
      for (int i = 0; i < valueOptions.length; i++) {
        valueArray[i] = valueOptions[i].getLabel();
      }
    } catch (Exception e) {
      // do nothing
    }
    return valueArray;
  }

  /**
   * onlySearch true keeps the existing search fields and headers and only applies the current
   * weights and adds them to the rows again; false also creates them. Hidden columns are skipped
   * completely. Columns with zero weight get layout params but are never added. A
   * PositionException is logged and that column is left out.
   */
  private void rebuildHeaders(boolean onlySearch) {
    // Both rows are emptied first, so each call adds views again from an empty row.
    searchRow.removeAllViewsInLayout();
    headerRow.removeAllViewsInLayout();

    final List<Byte> inputTypesofColumn = new ArrayList<Byte>();
    for (int col = 0; col < columnCount; col++) {
      if (this.columnWeights[col] > 0) {
        final byte type = tableModel.getColumnStyle(col).getFontSize();
        inputTypesofColumn.add(type);
      }
    }
    final byte variantByte = ViewStyleHelper.getMaxByte(inputTypesofColumn);
    final int variantColor = ViewStyleHelper.getThemeColor(variantByte);

    // headers
    // handle the case of hidden column.	
    for (int col = 0; col < columnCount; col++) {
      if (!isHiddenColumn(col)) {
        try {
          if (!onlySearch) {
            final byte cellMode = tableModel.getCellMode(col);
            final ChoiceOption[] options = tableModel.getColumnOptions(col);
            final byte layoutType = tableModel.getCellLayout(col);
            final byte answerType = tableModel.getCellFormat(col);
            final String label = tableModel.getColumnName(col);
            final View view = this.createCellView(
              col, tableModel.getColorScheme(),
              cellMode, answerType, options, layoutType, label);
            view.setTag(col);
            //Set this field as autofocus
            if (tableModel.isAutoFocus(col) && !view.isFocused()) {
              view.requestFocus();
              KeyboardHelper.toggleKeyboard(view);
            }
            cellViews[col] = view;
          }
          final TableRow.LayoutParams params =
            new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights[col]);
          params.setMargins(
            UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin, 0);

          cellViews[col].setLayoutParams(params);
          // Focus on a search field clears selectedView, so popup dismissal and key navigation no
          // longer treat a body cell as current. The event is then forwarded to the field's own
          // handler, with the first matching type in the order shown.
          cellViews[col].setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              Log.d(TAG, "onFocusChange hasfocus " + hasFocus);
              if (hasFocus) {
                selectedView = null;
              }
              if (v instanceof DropDownEditText) {
                ((DropDownEditText) v).onFocusChange(v, hasFocus);
              } else if (v instanceof DateEditText) {
                ((DateEditText) v).onFocusChange(v, hasFocus);
              } else if (v instanceof SelectEditText) {
                ((SelectEditText) v).onFocusChange(v, hasFocus);
              } else if (v instanceof SearchEditText) {
                ((SearchEditText) v).onFocusChange(v, hasFocus);
              }
            }
          });
          // A view can be attached to only one parent, and both rows were emptied above, so each
          // view is added once per call.
          if (cellViews[col] != null && columnWeights[col] > 0) {
            searchRow.addView(cellViews[col]);
          }
          if (!onlySearch) {

            final Color2 color = tableModel.getColumnStyle(col);
            final byte type = tableModel.getCellKind(col);
            final String label = tableModel.getColumnName(col);
            final boolean isSortable = tableModel.isSortable(col);
            final boolean isSorted = tableModel.getItemTree().isSelected(col);
            final boolean isAscending = tableModel.getItemTree().isAscending(col);
            final TableColumnHeader header = (TableColumnHeader) LayoutInflater.from(getContext())
              .inflate(R.layout.table_column_header, null);
            header.bind(tableModel.getCanvas(), tableModel.getValueSource(), color, type,
                        isSortable, isSorted, isAscending, label, col, variantColor, false);
            header.addSortListener(this);
            columnHeaders[col] = header;
          }
          TableRow.LayoutParams headerParams =
            new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights[col]);
          headerParams.setMargins(
            UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin);
          columnHeaders[col].setLayoutParams(headerParams);
          if (columnHeaders[col] != null && columnWeights[col] > 0) {
            headerRow.addView(columnHeaders[col]);
          }
        } catch (PositionException e) {
          Log.e(TAG, "Error initializing Table header. Table cell " +
                     "(" + e.describePosition() + ") is not initialized.");
        }
      }
    }
    searchRow.setVisibility(visibilityRules.getShowSearchFields() ? VISIBLE : GONE);
    // The header row needs both the model's search-row flag and the show-headers option.
    headerRow.setVisibility(
      tableModel.hasSearchRow() && visibilityRules.getShowColumnHeaders() ? VISIBLE : GONE);
  }

  // answer type 32 marks a column that is not shown
  private boolean isHiddenColumn(int col) {
    final byte answerType = tableModel.getCellFormat(col);
    if (answerType == 32) {
      return true;
    }
    return false;
  }

  @Override
  public void showTooltip(View view, String validationResult) {
    Log.d(TAG, "OnInvalidEntry view=" + view);
    // The tag marks the view as invalid before the handler shows the message.
    view.setTag(R.id.tag_field_valid, Boolean.FALSE);
    eventHandler.showTooltip(view, validationResult);
  }

  /** Closes the popup of the last focused cell, as rebuildTable does before it drops the rows. */
  public void collapseAll() {
    if (selectedView instanceof TableFieldDropdown) {
      ((TableFieldDropdown) selectedView).dismissPopup();
    } else if (selectedView instanceof TableFieldDate) {
      ((TableFieldDate) selectedView).dismissPopup();
    }
  }

  /**
   * Any open popup is dismissed and the adapter is detached. The weights are recomputed only on a
   * width change or when forced; with 24 px of padding, a new width of 800 gives contentWidth 776.
   * The existing header and search views are then laid out again, and a new adapter gets the new
   * weights.
   */
  public void rebuildTable(int width, boolean forceUpdate) {
    if (selectedView != null) {
      if (selectedView instanceof TableFieldDropdown) {
        final TableFieldDropdown dropdown = (TableFieldDropdown) selectedView;
        dropdown.dismissPopup();
      } else if (selectedView instanceof TableFieldDate) {
        final TableFieldDate date = (TableFieldDate) selectedView;
        date.dismissPopup();
      }
    }
    setAdapter(null);
    if (width != availableWidth || forceUpdate) {
      availableWidth = width;
      contentWidth = availableWidth - cellPaddingPx;
      columnWeights = this.tableModel.computeColumnWeights(contentWidth, marginPx, this);
    }
    rebuildHeaders(true);
    invalidate();

    setAdapter(adapter =
                 new TableAdapter(getContext(), editable, this.tableModel, this,
                                  columnWeights, styleProvider, errorLog, refreshTarget,
                                  invalidScreenValues,
                                  focusListener, validationListener));

    // When a row is selected, scrollToSelectedItem also sets firstVisibleIndex to that row's
    // position, so restoreScroll repeats it. Otherwise restoreScroll goes back to the position
    // saved by the last scroll.
    scrollToSelectedItem();
    restoreScroll();

  }

  @Override
  public void showDetailDialog(View view, String enteredValue) {
    Log.d(TAG, "OnValidEntry view=" + view);
    // The tag marks the view as valid before the handler opens the dialog.
    view.setTag(R.id.tag_field_valid, Boolean.TRUE);
    eventHandler.showDetailDialog(view, enteredValue);
  }

  public void restoreScroll() {
    scrollToRowPosition(firstVisibleIndex);
  }

  /**
   * Ignored while adapter is null. The position is remembered for restoreScroll, and
   * restoreSelection highlights the row again if it is the selected one.
   */
  public void scrollToRowPosition(int position) {
    if (adapter != null) {
      layoutManager.scrollToPositionWithOffset(position, 0);
      firstVisibleIndex = position;
      restoreSelection(position);
    }
  }

  public void scrollToSelectedItem() {
    // A negative selected index or a position of -1 leaves the scroll as it is.
    final int selectedRowIndex = tableModel.getSelectedRowIndex();
    if (selectedRowIndex >= 0) {
      final int position = tableModel.getItemTree().indexOf(selectedRowIndex);
      Log.d(TAG, "scrollToSelectedItem position=" + position);
      if (position != -1) {
        scrollToRowPosition(position);
      }
    }
  }

  /** The end of a row: focus moves on to the first cell of the next row, as after a tap. */
  @Override
  public void onRowEnd(View cell) {
    onViewTapped(cell);
  }

  /** A cell whose text passes validation is no longer kept among the invalid values. */
  @Override
  public void onFieldValid(View cell, String value) {
    final Object tag = cell.getTag();
    if (tag instanceof CellCoordinates) {
      final CellCoordinates position = (CellCoordinates) tag;
      invalidScreenValues.remove(KeyHandler.buildCellKey(position.getRow(), position.getColumn()));
    }
  }

  /** A cell whose text fails validation keeps it among the invalid values until it is fixed. */
  @Override
  public void onFieldInvalid(View cell, String value) {
    final Object tag = cell.getTag();
    // A null value is skipped, because Hashtable does not accept null values.
    if (tag instanceof CellCoordinates && value != null) {
      final CellCoordinates position = (CellCoordinates) tag;
      invalidScreenValues.put(KeyHandler.buildCellKey(position.getRow(), position.getColumn()), value);
    }
  }

  @Override
  public int measure(String text, Color2 theme) {
    return TextMetrics.computeWidth(text, theme, getContext());
  }

  public void onEditingDone() {
    // Hands the newest buffered text edit to validation and reporting when editing finishes.
    commitPendingValues();
  }

}
