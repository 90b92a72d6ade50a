/*
 * Shows a grid of question cells from a QuizData model in one of two layouts: a scrolling
 * TableListView, or a detail form for the selected row with previous and next row navigation. The
 * constructor first checks every cell value, keeping failures in enteredValues under their cell
 * key, and then builds the switch and settings controls and the table view. showDetailView
 * releases the table view and rebuildRows fills a scroll view with one MultiTextItem per column;
 * showTableView builds a new table view. Edits pass through validateAndStore, and valid ones go to
 * the event sink as events. isReady checks enteredValues again to block navigation and move focus
 * to the topmost invalid row, and tableMode tells most callbacks which layout is shown.
 */
package app.tablescreen;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import accessibility.AccessibilityHelper;
import app.base.label.ValueTextView;
import app.control.DeviceController;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.ui.complex.ComplexTitleBar;
import app.events2.ClickData;
import app.events2.FocusChangeData;
import app.events2.RowSelectedData;
import app.events2.TextValueData;
import app.events3.ErrorLog;
import app.ui.action.ScreenContentView;
import app.ui.action.SignatureCallback;
import app.form4.AnswerRecord;
import app.form4.ChoiceOption;
import app.form4.FormViewOptions;
import app.index.ItemTree;
import app.model2.Color2;
import app.quiz.model.QuizData;
import app.radio.BaseScreenView;
import app.radio.ErrorSource;
import app.radio.MessageToast;
import app.radio.Refreshable;
import app.radio.SelectionListener;
import app.radio.ValueListener;
import app.radio.ViewEventListener;
import app.screen2.ScreenView;
import app.tablefield.event.CellCoordinates;
import app.tablefield.event.CellInfo;
import app.tablefield.event.KeyHandler;
import app.tablefield.event.SelectableRow;
import app.tablefield.event.TableActionListener;
import app.tablefield.event.TableListView;
import app.tablefield.event.TableOptions;
import app.tablefield.event.TableOptionsDialog;
import app.tablefield.event.TableOptionsListener;
import app.ui.fields.FormFieldView;
import app.ui.header.SwitchViewHost;
import app.ui.header.SwitchViewListener;
import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.SafeValueReader;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui.style.ViewFactory;
import app.ui2.MultiTextItem;
import app.util.StringUtil;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.NonFocusingScrollView;
import com.zenlaro.client.android.ui.commons.edittext.TableAutoSuggestEditText;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.table.widget.TableEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;
import model.PositionException;
import model.Span;
import screen.ScreenHandler;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * View for the Table v2 screen.
 */

public class TableScreenView2 extends ScreenView implements
        IconButton.OnIconButtonClickListener, View.OnClickListener,
        SwitchViewListener, SignatureCallback, TableActionListener,
        TableOptionsListener, DeviceController, SelectionListener,
        ViewTreeObserver.OnGlobalLayoutListener, ViewEventListener,
        TextView.OnEditorActionListener, ValueListener {

    /////////////////////////////////////////////////////////////////////////
    // UI FACILITIES
    /////////////////////////////////////////////////////////////////////////

    private IconButton prevRowButton;
    /**
     * Together with prevRowButton, the four navigation controls live inside navLayout.
     * createNavigationLayout creates them once and updateNavigationButtons shows or hides them.
     * onClick tells a previous click from a next click by comparing the clicked view to them by
     * identity.
     */
    private IconButton nextRowButton;
    private TextView prevRowText;
    private TextView nextRowText;
    private LinearLayout navLayout;
    /**
     * Set in both branches of initViews: in a dialog it is the same object as detailView,
     * otherwise it comes from setupHeader. setSwitchEnabled and setDetailButtonEnabled decide its
     * enabled state.
     */
    private SwitchViewHost switchViewButton;
    private FooterBar footerBar; // The Footer
    private ComplexTitleBar detailView;
    /**
     * Holds either detailView (dialog) or footerBar, and initViews registers this view as its
     * action button listener. onClick treats a click whose view is this very object as the request
     * to open the settings dialog.
     */
    private ScreenContentView footer;
    private ViewGroup tableContainer;
    /**
     * Null while the detail form is shown and after the cleanup posted by onScreenHidden has run;
     * createTableView builds a new one each time.
     */
    private TableListView tableView;
    /**
     * Replaced on every createTableView call. The current instance must be the one passed to
     * removeOnGlobalFocusChangeListener in showDetailView and onScreenHidden, or the old listener
     * stays registered.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener;

    /////////////////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////////////////

    private static final int SCROLL_STATE_IDLE = 0;

    /**
     * Row to scroll to once a table view exists; -1 means none. createTableView and the runnable
     * posted by scrollToRow each consume it and reset it to -1, so a later rebuild does not scroll
     * again.
     */
    private int anchorRowIdx = -1;
    /**
     * Row of the topmost invalid entered value found by isReady, or -1 when none was found. The
     * runnables that isReady posts and setFocusAndShowSoftKeyboard read it after isReady has
     * returned.
     */
    private int invalidRowIdx = -1;
    /**
     * True while the detail form is shown. showDetailView and showTableView copy it from
     * tableModel.isDetailView() rather than setting it directly.
     */
    private boolean tableMode = false;
    /**
     * Cell that should get focus but whose view was not bound yet, with the span start as row and
     * the span end as column. onGlobalLayout retries it after each layout and clears it once the
     * view is found.
     */
    private Span pendingFocus = null;
    /**
     * Set by addTableRow and removeTableRow, cleared by beginUpdates. While it is set,
     * updateTableCell skips refreshing single cells in the table view and applyUpdates reloads the
     * whole adapter.
     */
    private boolean tableChanged = false;
    /**
     * Last RecyclerView scroll state. It is volatile because the polling thread started in
     * onValuesChanged reads it while the UI thread writes it from onScrollStateChanged and
     * applyUpdates.
     */
    private volatile int scrollState = SCROLL_STATE_IDLE;
    private final String settingsTitle;
    private final QuizData tableModel;

    // Holds entered values by string identifier
    private Hashtable<String, String> enteredValues = new Hashtable<String, String>();
    /**
     * Target row of previous or next navigation. Runnables posted from onClick read it later, so
     * it is kept in a field rather than a local variable.
     */
    private int pendingRowIdx;
    /**
     * Local copy of the selected row, -1 when none. It can differ from
     * tableModel.getSelectedRowIdx(), which several methods (rebuildRows, updateTableCell,
     * onClick) read instead.
     */
    private int selectedRowIdx;
    /**
     * True when the model's editor mode is 16. It then disables the switch button, makes
     * getEventData return null and onItemSelected ignore edits, and turns row selection into a
     * result event.
     */
    private final boolean readOnly;
    /**
     * Focusable dummy layout added as the first child of this view and handed to every
     * TableListView this view creates.
     */
    private final View placeholderView;
    /**
     * Supplies the width that createTableView, refreshView and reloadTable pass to the table view;
     * applyState replaces it.
     */
    private Size2 tableConfig;
    /**
     * scrollView is created once in the constructor but is attached to tableContainer only while
     * the detail form is shown. rebuildRows clears scrollContent and fills it again on each call.
     */
    private ScrollView scrollView;
    private LinearLayout scrollContent;

    /**
     * Set once at construction and read only by addAllRows; rows added later are validated through
     * addTableRow instead.
     */
    private final int rowCount;
    private final int columnCount;
    /**
     * One slot per column for the detail form of the selected row, filled by rebuildRows. A slot
     * is null when a PositionException occurred while building that column, and the loops over
     * this array skip null slots.
     */
    private final MultiTextItem[] valueViews;
    /**
     * Model setting that setSwitchEnabled combines with its argument and readOnly.
     */
    private final boolean switchEnabledFlag;
    /**
     * Read from isSettingsEnabled. It decides whether the settings button is shown and whether the
     * dialog bar gets settings icons and a title.
     */
    private final boolean searchEnabled;
    /**
     * User choices from the settings dialog, replaced by onOptionsChanged. applyUpdates combines
     * them with the model's own header flag.
     */
    private TableOptions tableSettings;
    /**
     * Last dialog opened by clearState; onScreenHidden dismisses it if it is still showing.
     */
    private TableOptionsDialog settingsDialog;

    /**
     * Creates a table screen view instance from a data model.
     *
     * @param options       data model with table screen and content information
     */
    public TableScreenView2(View viewRoot, FormViewOptions options, boolean compactLayout, ScreenHandler screenHandler,
            BaseScreenView parentScreenView, ErrorLog errorLog, boolean dialogScreen, Size2 currentConfig) {

        super(viewRoot, options, compactLayout, screenHandler, parentScreenView, errorLog);

        setContentDescription("TableScreenView");

        // Localized title for the settings action, used both by the footer button and by the
        // dialog title bar.
        settingsTitle = ZenlaroClientProxy.getInstance().getLocalizer().strip("table-settings");

        // The cast requires the options to be a QuizData; any other FormViewOptions throws
        // ClassCastException here, before any view is built.
        tableModel = (QuizData) options;
        selectedRowIdx = tableModel.getSelectedRowIdx();
        readOnly = tableModel.getEditorMode() == 16;
        tableConfig = currentConfig;

        // place holder view
        placeholderView = ViewFactory.createDummyLayout();
        placeholderView.setFocusable(true);
        // The detail form's container is built up front, but only showDetailView adds it to the
        // screen.
        scrollView = new NonFocusingScrollView(getContext());
        scrollContent = new LinearLayout(getContext());
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollContent);

        rowCount = tableModel.getRowCount();
        columnCount = tableModel.getColumnCount();

        // Sized by the column count, because the detail form shows one item for each column of a
        // single row.
        valueViews = new MultiTextItem[columnCount];

        // Only the start of the anchor span is used, as the row that createTableView scrolls to
        // when the first table view is built.
        Span anchor = tableModel.getAnchor();
        if (anchor != null) {
            anchorRowIdx = anchor.getStart();
        }

        pendingFocus = tableModel.getPendingFocus();
        switchEnabledFlag = tableModel.isSwitchViewEnabled();
        searchEnabled = tableModel.isSettingsEnabled();

        // The initial settings copy the model's search row and column header flags; the settings
        // dialog can change them later.
        tableSettings = new TableOptions(
                tableModel.isSearchRowVisible(),
                tableModel.isShowColumnHeaders());

        // Order matters: addAllRows records every invalid model value in enteredValues before
        // initViews creates the table view, which is given that map.
        addAllRows();
        initViews();
    }

    /**
     * Initializes this view.
     */
    private void initViews() {

        // The placeholder becomes the first child of this view, ahead of tableContainer.
        addView(placeholderView);

        // In a dialog one title bar serves as both switch host and footer, and it carries the
        // settings icons only when settings are enabled. Otherwise the header supplies the switch
        // button and the footer bar supplies the settings button.
        if (isDialog) {
            Bitmap switchNormal = (Bitmap) fieldConfig.getSwitchToDetailIcon(false);
            Bitmap switchPressed = (Bitmap) fieldConfig.getSwitchToDetailIcon(true);
            Bitmap actionNormal = (Bitmap) fieldConfig.getSettingsIcon(false);
            Bitmap actionPressed = (Bitmap) fieldConfig.getSettingsIcon(true);

            if (searchEnabled) {
                detailView = createButtonWithListeners(switchNormal, switchPressed,
                        actionNormal, actionPressed, settingsTitle, this, this);
            } else {
                detailView = createButtonWithListeners(switchNormal, switchPressed,
                        null, null, null, this, this);
            }

            switchViewButton = detailView;
            footer = detailView;
        } else {
            switchViewButton = setupHeader(tableModel);
            switchViewButton.setSwitchViewIcons((Bitmap) fieldConfig.getSwitchToDetailIcon(false),
                    (Bitmap) fieldConfig.getSwitchToDetailIcon(true));
            switchViewButton.setSwitchViewButtonListener(this);

            FooterBar bar = findFooterBar();
            footerBar = bar;
            footer = bar;
            bar.setActionButtonIcons((Bitmap) fieldConfig.getSettingsIcon(false),
                    (Bitmap) fieldConfig.getSettingsIcon(true));
            footer.setActionButtonListener(this);
        }

        if (isDialog) {
            tableContainer = ViewFactory.createSimpleScreenContentLayout();
            addView(tableContainer);
            // The bar may still be attached to an earlier parent. Since a view can have only one
            // parent, it is detached first, and it is added back only when the model asks for a
            // dialog bar.
            ViewParent existingParent = detailView.getParent();
            if (existingParent != null && (existingParent instanceof ViewGroup)) {
                ((ViewGroup) existingParent).removeView(detailView);
            }
            if (tableModel.hasDialogBar()) {
                tableContainer.addView(detailView);
            }
        } else {
            tableContainer = ViewFactory.createSimpleScreenContentLayout();
            addView(tableContainer);
        }
        // set screen title
        addTextLabel(tableModel.getTitle(), tableContainer);
        // The switch starts enabled only when the model already has a selected row;
        // setSwitchEnabled also applies the model flag and readOnly.
        setSwitchEnabled(tableModel.getSelectedRowIdx() != -1);

        // The commands are read now but sent only in a posted runnable after createTableView,
        // because sendCommands writes into the table view's search fields.
        final String[] commands = tableModel.getCommands();

        createTableView();

        // The settings button is shown only when the table has at least one visible column and
        // settings are enabled.
        footer.setActionButtonVisible(tableView.hasVisibleColumns() &&
                searchEnabled, settingsTitle);

        if (commands != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    sendCommands(commands);
                }
            });
        }
    }

    /**
     * Adds all rows to be shown within the table.
     */
    private void addAllRows() {

        // Runs validateRowValues for every row at construction, so any stored model value that
        // fails validation is already in enteredValues when isReady first runs.
        for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
            validateRowValues(rowIdx);
        }
    }

    /**
     * Adds a new row to this table.
     */
    @Override
    public void addTableRow(int rowIdx) {
        new StringBuilder().append("addTableItem(rowIdx=").append(rowIdx).append(")");
        // The invalid values of the new row are stored and the table is marked changed. In table
        // view the list is notified in applyUpdates; detail view rebuilds at once.
        validateRowValues(rowIdx);
        tableChanged = true;

        if (tableMode) {
            rebuildRows();
        }
    }


    /**
     * Validates every column of one row against its current model value; a PositionException for a
     * cell skips just that cell.
     */
    private void validateRowValues(int rowIdx) {
        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            try {
                validateAndStore(rowIdx, colIdx, tableModel.getValue(rowIdx, colIdx));
            } catch (PositionException e) {
            }
        }
    }


    /**
     * Updates a single table cell.
     */
    @Override
    public void updateTableCell(int rowIdx, int colIdx) {
        new StringBuilder().append("updateTableItem(rowIdx=").append(rowIdx).append(", colIdx=").append(colIdx)
                .append(")");
        try {
            // The model value is validated first, so enteredValues is up to date before any view
            // shows it.
            validateAndStore(rowIdx, colIdx, tableModel.getValue(rowIdx, colIdx));
        } catch (PositionException e) {
        }

        // There are three outcomes. In the table view with no row changes pending, the cell's
        // bound container is refreshed in place (findCellContainer gives null when it is off
        // screen). In the detail view, the form item is refreshed only when the row is the model's
        // selected row. In the table view after rows were added or removed, nothing is refreshed
        // here, because applyUpdates reloads the whole adapter.
        boolean tableMode = this.tableMode;
        if (!tableMode && !tableChanged) {
            KeyHandler.refreshCellContainer(findCellContainer(rowIdx, colIdx), tableModel, rowIdx, colIdx,
                    viewCreator, eventSinkCopy);

        } else if (tableMode && rowIdx == tableModel.getSelectedRowIdx()) {
            KeyHandler.refreshFormRow(findValueView(rowIdx, colIdx), tableModel, rowIdx, colIdx,
                    viewCreator, eventSinkCopy);
        }
    }

    @Override
    public void focusSearchField(int colIdx) {
        new StringBuilder().append("focusSearchField colIdx=").append(colIdx);
        tableView.focusCell(colIdx);
    }

    @Override
    public void focusCell(int rowIdx, int colIdx) {
        new StringBuilder().append("focusItem rowIdx=").append(rowIdx).append(", colIdx=").append(colIdx);

        // In the table view the cell's value view may not be bound yet. Its coordinates are then
        // kept in pendingFocus, and onGlobalLayout focuses the cell after a later layout.
        if (!tableMode) {
            View valueView = findItemView(rowIdx, colIdx);
            // The row is selected before focusing, so the list can scroll toward it and bind its
            // cells.
            selectAndScrollToRow(rowIdx);
            if (valueView == null) {
                pendingFocus = new Span(rowIdx, colIdx);
            } else if (!valueView.isFocused()) {
                valueView.requestFocus();
                KeyboardHelper.showKeyboard(tableView);
            }
        } else {
            // In the detail view each MultiTextItem carries its CellCoordinates as tag. The item
            // that matches the row and column is focused and the keyboard shown, unless it already
            // has focus.
            final int size = valueViews.length;
            for (int i = 0; i < size; i++) {
                MultiTextItem titem = valueViews[i];
                if (titem != null) {
                    CellCoordinates coords = (CellCoordinates) titem.getTag();
                    View valueView = titem.getValueView();
                    if (coords != null &&
                            coords.getRow() == rowIdx && coords.getColumn() == colIdx &&
                            !valueView.isFocused()) {
                        valueView.requestFocus();
                        KeyboardHelper.showKeyboard(tableView);
                    }
                }
            }
        }
    }

    /**
     * Moves the focus to the next focusable value view after the given one.
     */
    @Override
    public void onViewRemoved(View view) {

        // Stays -1 when no next focusable value view is found in the current detail row.
        int jumpToColumnIdx = -1;
        final int size = valueViews.length;
        for (int i = 0; i < size; i++) {
            // Finds the column of the given view by scanning the detail items. A view that is not
            // among them leaves jumpToColumnIdx at -1, and the else branch at the end clears its
            // focus and hides the keyboard.
            if (valueViews[i] != null && valueViews[i].getValueView().equals(view)) {

                // On the last column there is no next field, so focus is dropped right away.
                if (i + 1 >= size) {
                    view.clearFocus();
                }

                // look for next value
                for (int colIdx = i + 1; colIdx < size; colIdx++) {
                    if (valueViews[colIdx] == null) {
                        continue;
                    }
                    View nextValueView;
                    try {
                        nextValueView = valueViews[colIdx].getValueView();
                        // Columns whose value view is not focusable, whose entry type is 20, or
                        // whose entry type read throws PositionException are skipped. The first
                        // remaining column after the current one gets focus.
                        if (!nextValueView.isFocusable() ||
                                tableModel.getEntryType(selectedRowIdx, colIdx) == 20) {
                            continue;
                        }
                    } catch (PositionException e) {
                        continue;
                    }
                    jumpToColumnIdx = colIdx;
                    nextValueView.requestFocus();
                    break; // we found it
                }

                break;
            }
        }

        if (jumpToColumnIdx != -1) {
            try {
                byte nextEntryType = tableModel.getEntryType(selectedRowIdx, jumpToColumnIdx);
                // After the jump the keyboard is hidden for every entry type outside this list and
                // stays up for the listed ones. For example, moving to a column of entry type 6
                // hides it, while entry type 3 keeps it.
                if (nextEntryType != 0 &&
                        nextEntryType != 1 &&
                        nextEntryType != 2 &&
                        nextEntryType != 3 &&
                        nextEntryType != 4 &&
                        nextEntryType != 5 &&
                        nextEntryType != 7 &&
                        nextEntryType != 17 &&
                        nextEntryType != 21 &&
                        nextEntryType != 35 &&
                        nextEntryType != 23 &&
                        nextEntryType != 24) {
                    KeyboardHelper.hideKeyboard(view);
                }
            } catch (PositionException e) {
            }
        } else {
            view.clearFocus();
            KeyboardHelper.hideKeyboard(view);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Called after every layout of the table view while it is registered, and it acts only in
        // the table view with a focus pending. When the cell is still not bound it returns without
        // clearing pendingFocus, so the next layout tries again.
        Span pendingFocus = this.pendingFocus;
        if (pendingFocus != null && !tableMode) {
            try {
                int rowIdx = pendingFocus.getStart();
                int colIdx = this.pendingFocus.getEnd();
                View cellValueView = findItemView(rowIdx, colIdx);
                if (cellValueView == null) {
                    return;
                }
                // Plain validated editors get focus directly; form fields get it through their
                // inner stepper edit text, if they have one.
                if (cellValueView instanceof ValidatedEditText && !cellValueView.isFocused()) {
                    cellValueView.requestFocus();
                    KeyboardHelper.showKeyboard(cellValueView);
                } else if (cellValueView instanceof FormFieldView) {
                    AutoCompleteTextView edit = ((FormFieldView) cellValueView).getStepperEditText();
                    if (edit != null && !edit.isFocused()) {
                        edit.requestFocus();
                        KeyboardHelper.showKeyboard(edit);
                    }
                }
                new StringBuilder().append("found view at rowIdx=").append(rowIdx).append(", colIdx=").append(colIdx);
                // Cleared as soon as the view was found, even when it was neither an editor nor a
                // form field and so got no focus.
                this.pendingFocus = null;
            } catch (Exception e) {
                Log.e("TableScreenView", "Exception in getViewTreeObserver: " + e.toString());
            }
        }
    }

    /**
     * Adapts the enabled state of the detail view button.
     */
    public void setSwitchEnabled(boolean enabled) {

        // The button is enabled only when the model allows switching, the caller passes true, and
        // the screen is not read-only. For example, true with readOnly set still disables it.
        if (switchViewButton != null) {
            switchViewButton.setSwitchViewButtonEnabled(switchEnabledFlag && enabled && !readOnly);
        }
    }

    /**
     * Unlike setSwitchEnabled, the value is applied as given, without the model flag or the
     * read-only check.
     */
    @Override
    public void setDetailButtonEnabled(boolean enabled) {

        if (switchViewButton != null) {
            switchViewButton.setSwitchViewButtonEnabled(enabled);
        }
    }

    /**
     * Fires a row selection event for the given row.
     */
    @Override
    public void onRowSelected(int rowIdx) {
        // Only reports the row to the event sink; neither selectedRowIdx nor the switch button is
        // changed here.
        RowSelectedData tableUpdateEvent = new RowSelectedData(
                tableModel.getQuestionId(), rowIdx);
        eventSink.onStateChanged(tableUpdateEvent);
    }

    /**
     * Applies the row colors of the given row.
     */
    @Override
    public void applyRowColors(int rowIdx) {
        // Only the table view has row views. The row index is mapped to its position in the item
        // tree, and that position supplies the row's selectability and level for setColors. Rows
        // that are not bound are skipped.
        if (!tableMode) {

            final ItemTree itemTree = tableModel.getItemTree();
            SelectableRow rowView = findRowView(rowIdx);

            if (rowView != null) {

                int viewIdx = itemTree.indexOf(rowIdx);
                rowView.setColors(itemTree.canSelect(viewIdx), itemTree.getLevel(viewIdx));
            }
        }
    }

    /**
     * Resets the table changed flag.
     */
    @Override
    public void beginUpdates() {
        // Paired with applyUpdates: rows added or removed between the two calls set tableChanged,
        // and applyUpdates reacts to it.
        tableChanged = false;
    }

    /**
     * Applies pending table changes and the column header visibility.
     */
    @Override
    public void applyUpdates() {

        // The list is notified only when rows were added or removed since the last
        // beginUpdates.
        if (!tableMode && tableChanged) {
            tableView.refreshAdapter();
        }

        // Column headers are shown only when both the model and the user's settings allow them.
        if (tableView != null) {
            tableView.setTableHeadersVisibility(
                    tableModel.isShowColumnHeaders() && tableSettings.getShowColumnHeaders());
        }

        if (tableMode) {
            updateNavigationButtons();
        }

        // Resetting to idle also lets any polling thread started by onValuesChanged end at its
        // next check.
        scrollState = SCROLL_STATE_IDLE;

        // Rows bound by the refresh above get the editor action listener now; rows bound later do
        // not get it until this runs again.
        attachEditorListeners();
    }

    /**
     * @return whether this view is ready
     */
    @Override
    public boolean canNavigate(boolean up) {
        // The direction is ignored. Navigation is allowed only when isReady passes, and isReady
        // may move focus to an invalid field as a side effect.
        return isReady();
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    /**
     * Gets the currently valid values in detail view if possible.
     *
     * @return the answer content or {@code null }
     */
    @Override
    public Object getEventData() {
        if (readOnly) {
            return null;
        }
        // In the detail view only a focused TextItemEditText counts, read for the selected row. In
        // the table view the list reports the cell whose focus changed. In both cases the value is
        // returned as an AnswerRecord only if it validates; otherwise the result is null and the
        // value stays in enteredValues.
        if (tableModel.isDetailView()) {
            // only current cell is taken into account
            for (int i = 0; i < columnCount; i++) {
                MultiTextItem valueItem = valueViews[i];
                if (valueItem != null) {
                    View valueView = valueItem.getValueView();
                    if (valueView != null && valueView instanceof TextItemEditText && valueView.isFocused()) {
                        try {
                            int colIdx = i;
                            short answerId = tableModel.getAnswerId(selectedRowIdx, colIdx);
                            String key = tableModel.getClientKey(selectedRowIdx, colIdx);
                            String value = KeyHandler.getCellValue(tableModel, valueView, selectedRowIdx, colIdx);
                            if (validateAndStore(selectedRowIdx, colIdx, value)) {
                                return new AnswerRecord(answerId, key, value);
                            }
                        } catch (PositionException e) {
                            // be robust
                        }
                    }
                }
            }
        } else {
            // The CellInfo gives the row, the column and the label text of the cell; null means
            // there is nothing to report.
            final CellInfo cellValue = tableView.getFocusChangeValueFromCurrentTableListView();
            if (cellValue != null) {
                try {

                    int rowIdx = cellValue.getRow();
                    int columnIdx = cellValue.getColumn();
                    String value = cellValue.getLabel();
                    short answerId = tableModel.getAnswerId(rowIdx, columnIdx);
                    String key = tableModel.getClientKey(rowIdx, columnIdx);
                    getOptionTexts(rowIdx, columnIdx, tableModel);
                    if (validateAndStore(rowIdx, columnIdx, value)) {
                        return new AnswerRecord(answerId, key, value);
                    }
                } catch (PositionException e) {
                    // be robust
                }
            }
        }
        return null;
    }

    /**
     * Updates all items of the table, or of the selected row in detail view.
     */
    @Override
    public void refreshAllItems() {
        // The table view reloads its adapter. The detail view refreshes each column through
        // updateTableCell, which changes the form only when selectedRowIdx equals the model's
        // selected row.
        if (!tableMode) {
            tableView.refreshAdapter();
        } else {
            for (int colIdx = 0; colIdx < columnCount; colIdx++) {
                updateTableCell(selectedRowIdx, colIdx);
            }
        }
    }

    /**
     * Selects a row and scrolls to it.
     */
    @Override
    public void selectAndScrollToRow(int rowIdx) {
        new StringBuilder().append("TABLEUPDATE: selectAndScrollToRow(").append(rowIdx).append(")");
        // Nothing is redone when the row is already selected. When highlightRow reports that the
        // row is not fully visible, the adapter is refreshed on the next frame and the highlight
        // is tried again 200 ms later, after the list has had time to bind rows again.
        if (!tableMode) {
            if (selectedRowIdx != rowIdx) {
                selectedRowIdx = rowIdx;
                if (tableView != null && !highlightRow(rowIdx)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (tableView != null) {
                                tableView.refreshAdapter();
                            }
                        }
                    });
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            highlightRow(rowIdx);
                        }
                    }, 200L);
                }
            }
            // Enabled even when the row was already selected; setSwitchEnabled still applies the
            // model flag and readOnly.
            setSwitchEnabled(true);
        } else {
            // In the detail view selecting a row just stores it and rebuilds the form.
            selectedRowIdx = rowIdx;
            refreshView();
        }
    }

    /**
     * Clears the row selection in table view.
     */
    @Override
    public void clearRowSelection(int rowIdx) {
        // Only in the table view: the local selection is cleared, the switch disabled, and every
        // bound row that carries a row index tag is drawn as unselected.
        if (!tableModel.isDetailView()) {
            setSwitchEnabled(false);
            selectedRowIdx = -1;
            final int childCount = tableView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = tableView.getChildRow(i);
                if (childView instanceof SelectableRow
                        && (Integer) childView.getTag(R.id.tag_table_row_idx) != null) {
                    ((SelectableRow) childView).applySelection(false);
                }
            }
        }
    }

    /**
     * The switch-view button: stores the current values and fires the click event.
     */
    @Override
    public void onSwitchViewClicked() {
        // The list ends any running edit before the values are collected.
        if (tableView != null) {
            tableView.onEditingDone();
        }

        if (tableMode) {
            // yes indeed we have to do this before we apply the values
            commitFocusedValue();

            // Stores the current value of each detail field before switching: editors go through
            // validateAndStore, and form fields go straight into enteredValues through
            // showDetailDialog or showTooltip.
            final int size = valueViews.length;
            for (int colIdx = 0; colIdx < size; colIdx++) {
                MultiTextItem valueItem = valueViews[colIdx];
                if (valueItem != null) {

                    View valueView = valueItem.getValueView();
                    if (valueView != null) {

                        final Object tag = valueView.getTag();
                        if (tag != null && tag instanceof CellCoordinates) {
                            final CellCoordinates coords = (CellCoordinates) tag;

                            // Text editors go through validateAndStore, so invalid text stays in
                            // enteredValues. Form fields store their value there through
                            // showDetailDialog or showTooltip, whether it is valid or not.
                            if (valueView instanceof ValidatedEditText) {

                                String value = ((ValidatedEditText) valueView).getText().toString();
                                validateAndStore(coords.getRow(), coords.getColumn(), value);

                            } else if (valueView instanceof FormFieldView) {

                                final FormFieldView fieldView = (FormFieldView) valueView;
                                if (fieldView.hasError()) {
                                    showDetailDialog(valueView, fieldView.getValue());
                                } else {
                                    showTooltip(valueView, fieldView.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        KeyboardHelper.hideCurrentKeyboard();

        // The click event is posted, so it reaches the event sink only after this method and the
        // keyboard hiding have finished.
        post(new Runnable() {
            @Override
            public void run() {
                ClickData clickEvent = new ClickData(
                        tableModel.getQuestionId());
                eventSink.onUpdate(clickEvent);
            }
        });
    }

    private View findItemView(int rowIdx, int colIdx) {

        // The value view is the first child of the cell container. The result is null in the
        // detail view or when the cell is not bound.
        ViewGroup container = findCellContainer(rowIdx, colIdx);
        return container != null ? container.getChildAt(0) : null;
    }

    private ViewGroup findCellContainer(int rowIdx, int colIdx) {

        // The detail view has no table cells to search.
        if (tableModel.isDetailView()) {
            return null;
        }

        if (tableView != null) {
            final int childCount = tableView.getChildCount();

            // Scans only the rows the list currently has bound, and in each row only the cell
            // containers tagged with CellCoordinates, so a cell that is off screen gives null.
            for (int i = 0; i < childCount; i++) {
                View rowElement = tableView.getChildRow(i);

                if (rowElement instanceof SelectableRow) {

                    TableRow rowView = (SelectableRow) rowElement;
                    int cellCount = rowView.getChildCount();
                    for (int j = 0; j < cellCount; j++) {
                        if (rowView.getChildAt(j) instanceof ViewGroup) {
                            ViewGroup cellContainer = (ViewGroup) rowView.getChildAt(j);
                            Object tag = cellContainer.getTag();
                            if (tag != null && tag instanceof CellCoordinates) {
                                CellCoordinates coords = (CellCoordinates) tag;
                                if (coords.getRow() == rowIdx && coords.getColumn() == colIdx) {
                                    return cellContainer;
                                }
                            }
                        }
                    }
                }
            }
        }

        // we were not able to find the view
        return null;
    }


    private MultiTextItem findValueView(int rowIdx, int colIdx) {

        // Matches the CellCoordinates tag that rebuildRows places on each MultiTextItem through
        // setCellPositionTags.
        final int size = valueViews.length;
        for (int i = 0; i < size; i++) {
            MultiTextItem titem = valueViews[i];
            Object tag = titem.getTag();
            if (tag != null && tag instanceof CellCoordinates) {
                CellCoordinates coords = (CellCoordinates) tag;
                if (coords.getRow() == rowIdx && coords.getColumn() == colIdx) {
                    return titem;
                }
            }
        }

        // we were not able to find the view
        return null;
    }

    /**
     * Switches to the detail view of the given row.
     */
    @Override
    public void showDetailView(int rowIdx) {
        // The switch button shows the back-to-table icons while the form is shown.
        if (switchViewButton != null) {
            switchViewButton.setSwitchViewIcons((Bitmap) fieldConfig.getSwitchToTableIcon(false),
                    (Bitmap) fieldConfig.getSwitchToTableIcon(true));
        }

        // The table view is released entirely. Its focus and layout listeners are removed, its
        // header row, search row and list are taken out of the container, its cell views are
        // refreshed, and the reference is set to null. showTableView later builds a new one.
        if (tableView != null) {
            tableView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
            tableContainer.removeView(tableView.getHeaderTableRow());
            tableContainer.removeView(tableView.getSearchTableRow());
            tableContainer.removeView(tableView);
            ViewUtils.removeOnGlobalLayoutListener(tableView.getViewTreeObserver(), this);
            tableView.refreshCellViews();
            tableView = null;
        }

        tableContainer.addView(scrollView);

        // tableMode is copied from the model, not forced to true. If the model does not yet report
        // the detail view, the callbacks keep treating the screen as the table view.
        tableMode = tableModel.isDetailView();
        selectedRowIdx = rowIdx;

        setSwitchEnabled(true);
        // The settings button is hidden while the form is shown.
        if (searchEnabled) {
            footer.setActionButtonVisible(false, null);
        }

        refreshView();
    }

    /**
     * Switches back from the detail view to the table view.
     */
    @Override
    public void showTableView() {
        // Does nothing unless the detail form is currently shown.
        if (!tableMode) {
            return;
        }

        if (switchViewButton != null) {
            switchViewButton.setSwitchViewIcons((Bitmap) fieldConfig.getSwitchToDetailIcon(false),
                    (Bitmap) fieldConfig.getSwitchToDetailIcon(true));
        }

        // As in showDetailView, the mode is read from the model rather than set to false.
        tableMode = tableModel.isDetailView();
        tableContainer.removeView(scrollView);
        setSwitchEnabled(tableModel.getSelectedRowIdx() > -1);
        if (searchEnabled) {
            footer.setActionButtonVisible(true, settingsTitle);
        }

        // A new table view is built, since showDetailView() released the previous one.
        createTableView();
        attachEditorListeners();
        refreshView();

        if (tableView != null) {
            tableView.refreshAdapter();
        }
    }

    /**
     * Enables the switch button if the selected row is expanded.
     */
    @Override
    public void updateSwitchButton() {

        int rowIdx = tableModel.getSelectedRowIdx();

        boolean found = false;
        // The switch is enabled only when the selected row is among the visible rows of the item
        // tree.
        if (rowIdx != -1 && tableModel.getItemTree().getCount() > 0) {

            // Linear scan over the ids of the item tree's visible entries. For example, with
            // visible ids 0, 3 and 5 and selected row 4, found stays false and the switch is
            // disabled.
            for (int i = 0; i < tableModel.getItemTree().getCount(); i++) {
                if (rowIdx == tableModel.getItemTree().getId(i)) {
                    found = true; // we found it
                    break;
                }
            }
        }

        setSwitchEnabled(found);

        // the detail view (showDetailView) has released the table view
        if (tableView != null) {
            tableView.updateHeaders(null);
            tableView.refreshAdapter();
        }
    }

    @Override
    public void onScreenHidden() {

        // The listeners are removed at once. Dismissing the dialog and releasing the table view
        // are posted, so they run after the current event has been handled.
        if (tableView != null) {
            ViewUtils.removeOnGlobalLayoutListener(tableView.getViewTreeObserver(), this);
            tableView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (settingsDialog != null && settingsDialog.isShowing()) {
                    settingsDialog.dismiss();
                }
                if (tableView != null) {
                    tableView.refreshCellViews();
                    tableView = null;
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////
    // HELPERS ON UI
    /////////////////////////////////////////////////////////////////////////

    private boolean highlightRow(int rowIdx) {

        // Returns true only when the target row is among the bound rows and lies strictly inside
        // the list's drawing rectangle. As a side effect, every bound row's selection state is set
        // to match the target row.
        if (tableView == null) {
            return false;
        }

        boolean scrolledToRow = false;

        final int childCount = tableView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = tableView.getChildRow(i);

            if (childView instanceof SelectableRow) {
                Integer tagRowIdx = (Integer) childView
                        .getTag(R.id.tag_table_row_idx);
                if (tagRowIdx != null) {
                    SelectableRow rowView = (SelectableRow) childView;

                    final Rect scrollBounds = new Rect();
                    tableView.getDrawingRect(scrollBounds);

                    float top = rowView.getTop();
                    final float bottom = top + rowView.getHeight();

                    // True when this bound row is the target row, whether or not it is on screen.
                    final boolean visible = (tagRowIdx == rowIdx);

                    if (visible && !rowView.isSelected()) {
                        rowView.applySelection(true);
                    } else if (!visible && rowView.isSelected()) {
                        rowView.applySelection(false);
                    }

                    // The comparisons are strict, so a row touching the top or bottom edge does
                    // not count as fully shown. selectAndScrollToRow then refreshes the adapter
                    // and tries again.
                    if (scrollBounds.top < top && scrollBounds.bottom > bottom) {
                        if (visible && !scrolledToRow) {
                            scrolledToRow = true;
                        }
                    }
                }
            }
        }

        return scrolledToRow;
    }

    /**
     * Gets an array of option texts.
     *
     * @param rowIdx the row index
     * @param colIdx the column index
     * @return the array or {@code null }
     */
    private static String[] getOptionTexts(int rowIdx, int colIdx, QuizData screenData) {
        // Labels of the cell's choice options, in order. If the model throws, or returns null so
        // that reading the array length fails, the result is null.
        String[] optionTexts = null;

        try {

            ChoiceOption[] options = screenData.getChoiceOptions(rowIdx, colIdx);
            optionTexts = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                optionTexts[i] = options[i].getLabel();
            }
        } catch (Exception e) {
            // be robust
        }

        return optionTexts;
    }

    private void commitFocusedValue() {
        // Finds the focused editor of the detail form, either a TextItemEditText or a form field's
        // stepper edit text, and passes it to onItemSelected, which validates the value and fires
        // the change event. It stops at the first match.
        for (int i = 0; i < columnCount; i++) {
            MultiTextItem titem = valueViews[i];
            if (titem != null) {
                View valueView = titem.getValueView();
                if (valueView instanceof TextItemEditText && valueView.isFocused()) {
                    Object viewTag = ((TextItemEditText) valueView).getTag();
                    if (viewTag != null && viewTag instanceof CellCoordinates) {
                        onItemSelected(valueView, null);
                        return;
                    }

                } else if (valueView instanceof FormFieldView) {
                    AutoCompleteTextView edit = ((FormFieldView) valueView).getStepperEditText();

                    if (edit != null && edit.isFocused()) {
                        Object viewTag = valueView.getTag();
                        if (viewTag != null && viewTag instanceof CellCoordinates) {
                            onItemSelected(valueView, null);
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Table related methods
     */

    private void createTableView() {
        // This view is passed as the list's row, cell and value listener. The width comes from
        // tableConfig, and enteredValues, the placeholder and readOnly are handed over as well.
        tableView = new TableListView(
                getContext(), compactLayout, tableModel,
                tableConfig.getWidth(), tableSettings,
                this,
                viewCreator,
                placeholderView, readOnly, eventSinkCopy,
                enteredValues, this, listener);

        // Height 0 with weight 1 makes the list fill the space left under the search and header
        // rows in the vertical container.
        tableView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1.0F));

        // Registered so that onGlobalLayout can focus the pending cell once the list has bound it.
        tableView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // global focus listener to capture events for hiding the keyboard
        // when no focus is present
        focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(final View oldFocus, final View newFocus) {
                // When focus moves to anything other than an editor, a form field or a view tagged
                // tag_field_dummy, the keyboard is hidden. The hide is posted so it runs after the
                // focus change has finished.
                if (newFocus != null && !(newFocus instanceof EditText) && !(newFocus instanceof FormFieldView)
                        && newFocus.getTag(R.id.tag_field_dummy) == null) {

                    post(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardHelper.hideKeyboard(newFocus);
                        }
                    });
                }
            }
        };
        tableView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);

        tableView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                new StringBuilder().append("scrollState=").append(newState);
                // Written on the UI thread and polled by the background thread started in
                // onValuesChanged.
                scrollState = newState;
            }
        });

        // Children are added in the order optional search row, header row, list.
        if (tableModel.isSearchRowVisible()) {
            tableContainer.addView(tableView.getSearchTableRow());
        }

        tableContainer.addView(tableView.getHeaderTableRow());
        tableContainer.addView(tableView);
        tableContainer.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        tableView.requestFocus();

        // do not open if none open
        setSwitchEnabled(tableModel.getSelectedRowIdx() != -1);

        if (tableModel.getSelectedRowIdx() != -1) {
            tableView.refreshAdapter();
        }

        // A pending anchor is applied once and then cleared, so later rebuilds do not scroll
        // again.
        if (anchorRowIdx >= 0) {
            new StringBuilder().append("A  *** ANCHOR ROW IDX: ").append(anchorRowIdx);
            tableView.scrollToColumnIndex(anchorRowIdx);
            anchorRowIdx = -1;
        }

        attachEditorListeners();
    }

    /**
     * Attaches all the listeners needed - one listener for each edit text field
     */
    private void attachEditorListeners() {

        if (tableView == null) {
            return;
        }

        // Only rows that are bound now get the listener. applyUpdates and showTableView call this
        // again after rows are bound anew.
        final int childCount = tableView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = tableView.getChildRow(i);
            if (childView instanceof SelectableRow) {
                // Every TableEditText inside each bound row gets this view as its editor action
                // listener, so DONE, NEXT and PREVIOUS reach onEditorAction.
                for (View editView : ViewTreeHelper.findViewsByClass(
                        (SelectableRow) childView, TableEditText.class)) {
                    if (editView instanceof EditText) {
                        ((EditText) editView).setOnEditorActionListener(this);
                    }
                }
            }
        }
    }


    /**
     * Creates the navigation layout and sets the texts for it.
     */
    private LinearLayout createNavigationLayout() {

        // The layout is built once and reused. When reused, it is detached from its previous
        // parent first, because a view can be added to only one parent.
        if (navLayout == null) {
            navLayout = ViewFactory.createTableFormNavigationLayout();

            Color2 textColor = tableModel.getTextColor();

            prevRowText = (TextView) navLayout.findViewById(R.id.TablePrevRowText);
            ViewStyleHelper.applyTextStyleDefault(prevRowText, textColor);
            prevRowText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            prevRowText.setText(resources.strip("command-previous-row"));
            // Two lines with an ellipsis at the end keep long localized labels within the bar.
            prevRowText.setLines(2);
            prevRowText.setEllipsize(TextUtils.TruncateAt.END);
            prevRowText.setOnClickListener(this);

            nextRowText = (TextView) navLayout.findViewById(R.id.TableNextRowText);
            ViewStyleHelper.applyTextStyleDefault(nextRowText, textColor);
            nextRowText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            nextRowText.setText(resources.strip("command-next-row"));
            nextRowText.setLines(2);
            nextRowText.setEllipsize(TextUtils.TruncateAt.END);
            nextRowText.setOnClickListener(this);

            prevRowButton = (IconButton) navLayout.findViewById(R.id.TablePrevRowImageButton);
            prevRowButton.setContentDescription("TS_PREVIOUS");
            prevRowButton.setIcons((Bitmap) fieldConfig.getPreviousRowIcon(false),
                    (Bitmap) fieldConfig.getPreviousRowIcon(true));
            prevRowButton.setOnIconButtonClickListener(this);

            nextRowButton = (IconButton) navLayout.findViewById(R.id.TableNextRowImageButton);
            nextRowButton.setContentDescription("TS_NEXT");
            nextRowButton.setIcons((Bitmap) fieldConfig.getNextRowIcon(false),
                    (Bitmap) fieldConfig.getNextRowIcon(true));
            nextRowButton.setOnIconButtonClickListener(this);

        } else if (navLayout.getParent() != null) {
            // in order to add it a new parent, we have to detach it from the old one
            ((ViewGroup) navLayout.getParent()).removeView(navLayout);
        }

        return navLayout;
    }

    @Override
    public void onIconButtonClick(IconButton view) {
        // Icon buttons use the same handler as the text labels and the footer.
        onClick(view);
    }

    /**
     * Handles navigation.
     */
    @Override
    public void onClick(View view) {

        // Row navigation works only when the model reports the detail view. The focused value is
        // committed first, then the item tree gives the previous or next row. When the tree
        // returns the same row there is no neighbour, and nothing is selected.
        if (tableModel.isDetailView()) {
            // yes indeed we have to do this before we apply the values
            commitFocusedValue();

            if (view != null && (view == prevRowButton || view == prevRowText)) {

                KeyboardHelper.hideCurrentKeyboard();
                // The pressed look stays until updateNavigationButtons resets it during the next
                // form rebuild.
                prevRowButton.setPressed(true);
                // For example, with selected row 4 and tree previous 2, pendingRowIdx becomes 2.
                // The posted runnable selects row 2 through onRowLongPressed and then rebuilds the
                // form.
                pendingRowIdx = tableModel.getSelectedRowIdx();
                int rowIdx = tableModel.getItemTree().previous(pendingRowIdx);

                if (rowIdx != pendingRowIdx) {
                    pendingRowIdx = rowIdx;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onRowLongPressed(pendingRowIdx);
                            refreshView();
                        }
                    });
                }
            } else if (view != null && (view == nextRowButton || view == nextRowText)) {

                KeyboardHelper.hideCurrentKeyboard();
                nextRowButton.setPressed(true);
                pendingRowIdx = tableModel.getSelectedRowIdx();
                int rowIdx = tableModel.getItemTree().next(pendingRowIdx);

                if (rowIdx != pendingRowIdx) {
                    pendingRowIdx = rowIdx;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onRowLongPressed(pendingRowIdx);
                            refreshView();
                        }
                    });
                }
            }
        }

        // A click on the footer object itself opens the settings dialog through clearState.
        if (view != null && view == footer) {
            KeyboardHelper.hideCurrentKeyboard();
            // show dialog
            clearState();
        }
    }

    /**
     * The action button shows the table settings dialog.
     */
    @Override
    public void clearState() {
        // Ends any running table edit, then shows a new settings dialog with this view as its
        // listener, sized to the bounded screen width and with wrapped height.
        if (tableView != null) {
            tableView.onEditingDone();
        }
        settingsDialog = new TableOptionsDialog(tableSettings, this, tableModel.isSearchRowVisible(),
                tableModel.isShowColumnHeaders(), tableModel);
        settingsDialog.getWindow().setLayout(ZenlaroClientProxy.getInstance().getBoundedScreenSize(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        settingsDialog.show();
    }

    @Override
    public void removeTableRow(int rowIdx) {
        new StringBuilder().append("removeTableRow(rowIdx=").append(rowIdx);
        // The removed row's entered values are dropped so isReady stops reporting them. A
        // selection on that row is cleared, and tableChanged makes applyUpdates reload the list.
        clearEnteredValues(rowIdx);
        if (selectedRowIdx == rowIdx) {
            selectedRowIdx = -1;
            setSwitchEnabled(false);
        }
        tableChanged = true;
    }

    @Override
    public void onRowDelete(int rowIdx) {
        // With a row selection key, the deselection goes out as an event with an empty value;
        // otherwise the model deselects the row locally and the switch is disabled.
        selectedRowIdx = -1;
        new StringBuilder().append("onRowDeSelected (rowIdx=").append(rowIdx).append(")");

        if (tableModel.hasRowSelectionKey(rowIdx)) {
            AnswerRecord answerRecord = new AnswerRecord(tableModel.getRowSelectionAnswerKey(rowIdx),
                    tableModel.getRowSelectionClientKey(rowIdx), "");
            eventSink.onAction(createEvent(
                    tableModel.getRowSelectionEventType(rowIdx),
                    answerRecord));
        } else {
            setSwitchEnabled(false);
            tableModel.deselectRow(rowIdx);
        }
    }

    @Override
    public void onValueChanged(int colIdx, String text) {
        // Only the detail form has info labels. The text is shown with the info style of the
        // selected row's cell, and a PositionException leaves the label unchanged.
        if (!tableMode) {
            return;
        }

        final int rowIdx = selectedRowIdx;
        final MultiTextItem labelView = valueViews[colIdx];
        try {
            labelView.setValueInfoStyled(text, Color2.OPAQUE_DEFAULT, tableModel.getValueInfoStyle(rowIdx, colIdx), false);
        } catch (PositionException pe) {
            // be robust
        }
    }

    @Override
    public void onCellEdited(int rowIdx, int colIdx) {
        // Reports the edited cell's answer id and client key as a focus change; any exception,
        // including one from the model, is swallowed.
        try {
            eventSink.onSubmit(new FocusChangeData(tableModel.getQuestionId(),
                    tableModel.getAnswerId(rowIdx, colIdx), tableModel.getClientKey(rowIdx, colIdx)));
        } catch (Exception e) {
            // be robust
        }
    }

    @Override
    public void onValuesChanged(String[] values) {
        final TextValueData valueEvent = new TextValueData(
                tableModel.getQuestionId(), values);

        // Value events are held back while the list scrolls. A background thread polls scrollState
        // every 100 ms, then posts the event to the UI thread once it reads idle.
        // applyUpdates also resets the state to idle.
        if (scrollState == SCROLL_STATE_IDLE) {
            eventSink.onRequest(valueEvent);

        } else {
            // The thread leaves its loop only when scrollState reads idle, and then hands the
            // event back to the UI thread through post.
            new Thread() {

                @Override
                public void run() {
                    while (scrollState != SCROLL_STATE_IDLE) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }

                    post(new Runnable() {
                        @Override
                        public void run() {
                            eventSink.onRequest(valueEvent);
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void scrollToRow(int rowIdx, int colIdx) {

        // The row is kept in anchorRowIdx, and the posted runnable maps it to its position in the
        // item tree. For example, row 9 shown at position 4 scrolls the list to position 4.
        anchorRowIdx = rowIdx;

        post(new Runnable() {
            @Override
            public void run() {
                // no table to scroll in the detail view
                if (tableView != null) {
                    tableView.scrollToRowPosition(tableModel.getItemTree().indexOf(anchorRowIdx));
                }
                anchorRowIdx = -1;
            }
        });
    }

    @Override
    public void sendCommands(String[] commands) {
        // The commands fill the search fields and go out as a value event. This needs tableView to
        // be non-null, so it can only run while the table view exists.
        if (commands != null) {
            tableView.setSearchValues(commands);
            onValuesChanged(commands);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads so the bound cells are laid out again for the new configuration.
        if (tableView != null) {
            tableView.refreshAdapter();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        // DONE hides the keyboard and drops focus. NEXT is left to KeyHandler.handleRowEnd in the
        // table view, and calls onViewRemoved in the detail view to move to the next field.
        // PREVIOUS is consumed without any action, and every other action returns false.
        if (view != null && view instanceof EditText && actionId == EditorInfo.IME_ACTION_DONE) {
            // set focus to null
            KeyboardHelper.hideKeyboard(view);
            view.clearFocus();
            // consume event!
            return true;
        }
        if (view != null && view instanceof EditText
                && actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!tableMode) {
                return KeyHandler.handleRowEnd(view,
                        (CellCoordinates) view.getTag(), tableView);
            }
            onViewRemoved(view);
            return true;
        }

        return (view != null && view instanceof EditText && actionId == EditorInfo.IME_ACTION_PREVIOUS);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // D-pad up is always consumed, for both key down and key up, so the default focus search
        // never gets it. On key down with an editor focused, focus moves backward through
        // focusPrevious.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (action == KeyEvent.ACTION_DOWN) {
                View currentFocus = ZenlaroClientProxy.getInstance().getActivity().getCurrentFocus();
                if (currentFocus instanceof EditText) {
                    focusPrevious(currentFocus);
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onViewAdded(View view) {
    }

    public void focusPrevious(View view) {
        // Passes the mode, the table view and the detail items, so KeyHandler can move focus back
        // in either layout.
        KeyHandler.moveFocusBackward(tableMode, false, tableView, view, valueViews, tableModel, selectedRowIdx);
    }

    @Override
    public void onOptionsChanged(TableOptions options) {
        // applyUpdates reads tableSettings for header visibility; refreshView rebuilds the current
        // layout with the new settings.
        tableSettings = options;
        refreshView();
    }

    @Override
    public void applyState(Size2 config) {
        tableConfig = config;
        // In the table view the running edit is ended first. Both branches hide the keyboard
        // before the rebuild at the new width.
        if (!tableModel.isDetailView()) {
            if (tableView != null) {
                tableView.onEditingDone();
            }
            KeyboardHelper.hideCurrentKeyboard();
        } else {
            KeyboardHelper.hideCurrentKeyboard();
        }
        refreshView();
    }

    @Override
    public void showTooltip(View view, String value) {

        // Stores the value under the cell key without validating it; isReady checks it again
        // later.
        Object tag = view.getTag();
        if (tag != null && tag instanceof CellCoordinates) {

            CellCoordinates coords = (CellCoordinates) tag;
            enteredValues.put(KeyHandler.buildCellKey(
                    coords.getRow(), coords.getColumn()), value);
        }
    }

    @Override
    public void showDetailDialog(View view, String value) {

        // Stores the value exactly as showTooltip does; onSwitchViewClicked calls this one for
        // form fields that report an error.
        Object tag = view.getTag();
        if (tag != null && tag instanceof CellCoordinates) {
            new StringBuilder().append("onValidEntry view=").append(view);
            CellCoordinates coords = (CellCoordinates) tag;
            enteredValues.put(KeyHandler.buildCellKey(
                    coords.getRow(), coords.getColumn()), value);
        }
    }

    @Override
    public void onValueSelected(int colIdx) {

        if (!tableMode) {
            return;
        }

        final int rowIdx = selectedRowIdx;
        final MultiTextItem labelView = valueViews[colIdx];
        try {
            labelView.setValueInfo(tableModel.getValueInfo(rowIdx, colIdx),
                    tableModel.getValueInfoStyle(rowIdx, colIdx), false);
            labelView.invalidate();
        } catch (PositionException pe) {
            // be robust
        }

    }

    @Override
    public void onCellValueChanged(int rowIdx, int colIdx, String value) {
        try {
            new StringBuilder().append("onScreenValueChange: rowIdx=").append(rowIdx).append(" colIdx=").append(colIdx)
                    .append(" value=").append(value);
            byte entryType = tableModel.getEntryType(rowIdx, colIdx);
            // Invalid values stop here and stay in enteredValues for isReady.
            if (!validateAndStore(rowIdx, colIdx, value)) {
                return;
            }
            short answerId = tableModel.getAnswerId(rowIdx, colIdx);
            String clientKey = tableModel.getClientKey(rowIdx, colIdx);
            byte eventType = tableModel.getEventType(rowIdx, colIdx);
            // Values of entry type 6 go through the model's conversion before they are sent. The
            // cell key is removed because the value is now valid and sent.
            String answerValue = entryType == 6 ? tableModel.convertValue(rowIdx, colIdx, value) : value;
            enteredValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
            new StringBuilder().append("fire ScreenValueChange: rowIdx=").append(rowIdx).append(" colIdx=")
                    .append(colIdx).append(" value=").append(value);
            AnswerRecord answerRecord = new AnswerRecord(answerId, clientKey, answerValue);
            eventSink.onAction(createEvent(eventType, answerRecord));
        } catch (PositionException e) {
            // be robust
        }
    }

    @Override
    public void onItemSelected(View view, Object value) {
        // Read-only screens and views without CellCoordinates tags are ignored. The value is read
        // from the view and validated, and only a valid value is sent with the cell's event type;
        // after that its cell key is removed from enteredValues.
        if (view != null && !readOnly) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof CellCoordinates) {
                CellCoordinates coords = (CellCoordinates) tag;
                int rowIdx = coords.getRow();
                int colIdx = coords.getColumn();
                try {
                    short answerId = tableModel.getAnswerId(rowIdx, colIdx);
                    String clientKey = tableModel.getClientKey(rowIdx, colIdx);
                    byte eventType = tableModel.getEventType(rowIdx, colIdx);
                    String text = KeyHandler.getCellValue(tableModel, view, rowIdx, colIdx);
                    new StringBuilder().append("onValueChanged: rowIdx=").append(rowIdx).append(" colIdx=")
                            .append(colIdx).append(" value=").append(text);
                    if (!validateAndStore(rowIdx, colIdx, text)) {
                        return;
                    }
                    AnswerRecord answerRecord = new AnswerRecord(answerId, clientKey, text);
                    eventSink.onAction(createEvent(eventType, answerRecord));
                    enteredValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
                } catch (PositionException e) {
                    // be robust
                }
            }
        }
    }

    @Override
    public void onRowLongPressed(int rowIdx) {

        new StringBuilder().append("onRowSelected (rowIdx=").append(rowIdx).append(")");
        new StringBuilder().append("onRowSelected (rowIdx=").append(rowIdx).append(")");
        new StringBuilder().append("onRowSelected (rowSelectionAnswerKey=")
                .append(tableModel.getRowSelectionAnswerKey(rowIdx)).append(")");
        new StringBuilder().append("onRowSelected (rowSelectionClientKey=")
                .append(tableModel.getRowSelectionClientKey(rowIdx)).append(")");
        new StringBuilder().append("numRows screendata: ").append(tableModel.getRowCount());

        // Nothing happens on an empty table or when the row is already selected locally. A
        // read-only screen sends a result with value X when the row's selection answer key is not
        // -1. An editable row with a selection key sends an action event. Otherwise the model
        // selects the row and the switch is enabled.
        if (tableModel.getRowCount() != 0 && selectedRowIdx != rowIdx) {
            selectedRowIdx = rowIdx;

            if (readOnly) {
                if (tableModel.getRowSelectionAnswerKey(rowIdx) != -1) {
                    AnswerRecord answerRecord = new AnswerRecord(tableModel.getRowSelectionAnswerKey(rowIdx),
                            tableModel.getRowSelectionClientKey(rowIdx), "X");
                    eventSink.onResult(answerRecord, tableModel.getQuestionId());
                }

            } else if (tableModel.hasRowSelectionKey(rowIdx)) {
                AnswerRecord answerRecord = new AnswerRecord(tableModel.getRowSelectionAnswerKey(rowIdx),
                        tableModel.getRowSelectionClientKey(rowIdx), "X");
                eventSink.onAction(createEvent(
                        tableModel.getRowSelectionEventType(rowIdx),
                        answerRecord));
            } else {

                setSwitchEnabled(true);
                tableModel.selectRow(rowIdx);
            }
        }
    }


    public void refreshView() {
        // Detail view rebuilds the shown row. Table view reloads without the full flag, which only
        // reloadTable() sets.
        if (tableModel.isDetailView()) {
            rebuildRows();

        } else {
            tableView.rebuildTable(tableConfig.getWidth(), false);
        }
    }

    /**
     * Reloads the whole table.
     */
    @Override
    public void reloadTable() {
        System.out.println("ReloadTableFully");
        tableView.rebuildTable(tableConfig.getWidth(), true);
    }

    private void rebuildRows() {

        // The form is rebuilt from scratch: the navigation bar first, then one MultiTextItem for
        // each column of the model's selected row.
        if (scrollContent != null) {
            scrollContent.removeAllViewsInLayout();
        }

        navLayout = createNavigationLayout();
        scrollContent.addView(navLayout);
        // Navigation visibility uses the buttons inside navLayout, so it runs only after
        // createNavigationLayout.
        updateNavigationButtons();

        // The model's selected row is used here, not the local field, which this local variable
        // hides inside the method.
        final int selectedRowIdx = tableModel.getSelectedRowIdx();

        for (int colIdx = 0; colIdx < columnCount; colIdx++) {

            // Each column gets its own label, detail label, info text and value view, and the
            // MultiTextItem below wraps all four.
            ValueTextView labelView = KeyHandler.createLabelView(getContext(), tableModel, colIdx);
            ValueTextView detailLabelView = KeyHandler.createLabelView(getContext(), tableModel, colIdx);
            ValueTextView valueInfoView = KeyHandler.createInfoTextView(getContext(), tableModel, colIdx,
                    selectedRowIdx);
            View valueView = KeyHandler.createFormValueView(getContext(), compactLayout, tableModel, selectedRowIdx,
                    colIdx, viewCreator, eventSinkCopy, this, listener,
                    this, this);

            valueView.setTag(R.id.tag_view_index, Integer.valueOf(colIdx));

            // handle any entered values ie after orientationchange
            String key = KeyHandler.buildCellKey(selectedRowIdx, colIdx);
            if (valueView instanceof TextView && enteredValues.containsKey(key)) {
                ((TextView) valueView).setText(enteredValues.get(key));

            } else if (valueView instanceof FormFieldView && enteredValues.containsKey(key)) {
                // Form fields show the stored text in their stepper edit text, if they have one.
                AutoCompleteTextView val = ((FormFieldView) valueView).getStepperEditText();
                if (val != null) {
                    val.setText(enteredValues.get(key));
                }
            }

            MultiTextItem labelItem;

            try {
                // The per-cell settings are read through SafeValueReader. A PositionException
                // anywhere in this block leaves the column's slot null, so later loops over
                // valueViews skip it.
                byte entryType = SafeValueReader.readByteValue(tableModel, selectedRowIdx, colIdx);
                byte inputMode = SafeValueReader.readSecondByte(tableModel, selectedRowIdx, colIdx);
                boolean mandatory = SafeValueReader.readFlag(tableModel, selectedRowIdx, colIdx);
                int maxLength = SafeValueReader.readCount(tableModel, selectedRowIdx, colIdx);
                boolean multiline = SafeValueReader.readEnabled(tableModel, selectedRowIdx, colIdx);
                int minLength = SafeValueReader.readIntValue(tableModel, selectedRowIdx, colIdx);
                byte alignment = SafeValueReader.readStyleByte(tableModel, selectedRowIdx, colIdx);
                byte labelStyle = SafeValueReader.readThirdByte(tableModel, selectedRowIdx, colIdx);
                byte valueStyle = SafeValueReader.readFlagByte(tableModel, selectedRowIdx, colIdx);

                labelItem = new MultiTextItem(getContext(),
                        tableModel.getEditorMode(),
                        entryType, inputMode,
                        mandatory, maxLength, multiline, minLength, alignment,
                        labelView,
                        detailLabelView,
                        valueView, valueInfoView,
                        false,
                        labelStyle, valueStyle,
                        tableModel.getCanvas(), false);

                // Tags the item with its cell coordinates; focusCell and findValueView find items
                // by this tag.
                KeyHandler.setCellPositionTags(labelItem, selectedRowIdx, colIdx);
                scrollContent.addView(labelItem);

                ViewStyleHelper.applyMarginsToViews(
                        tableModel.getMargins(selectedRowIdx, colIdx), labelItem);
                ViewStyleHelper.applyPaddingToViews(tableModel.getPadding(selectedRowIdx, colIdx), labelItem);
            } catch (PositionException e) {
                // invalid value can be ignored
                labelItem = null;
            }
            valueViews[colIdx] = labelItem;
        }

        // IME actions are set only after all items exist, because the last editable editor must be
        // known first.
        attachImeActions(valueViews, selectedRowIdx);
    }

    /**
     * Attaches ime actions to all editable value views of the current row.
     * The last editor gets DONE, all others NEXT.
     *
     * @param items the table items
     * @param currentRow    current row
     */
    private void attachImeActions(MultiTextItem[] items, int currentRow) {

        if (items == null) {
            return;
        }

        final int size = items.length;
        // Walks the columns backward, so the first qualifying editor met is the last one in the
        // row, and found becomes 1 after it. For example, qualifying columns 0, 2 and 5 give NEXT
        // on 0 and 2 and DONE on 5, and only column 5 gets this view as listener here.
        for (int i = size - 1, found = 0; i >= 0; i--) {
            MultiTextItem item = items[i];
            if (item != null) {
                try {
                    View valueView = item.getValueView();
                    if (valueView != null) {
                        byte entryType = tableModel.getEntryType(currentRow, i);
                        boolean editable = tableModel.isEditable(currentRow, i);
                        // Only editable cells of entry types 0 to 5, 7 or 21 qualify.
                        if (editable && (entryType >= 0 && entryType <= 5 || entryType == 21 || entryType == 7)) {
                            // find ok editor
                            if (valueView instanceof FormFieldView) {
                                valueView = ((FormFieldView) valueView).getStepperEditText();
                            }
                            if (valueView != null && valueView instanceof EditText && valueView.isFocusable()) {
                                if (found == 0) {
                                    EditText edit = (EditText) valueView;
                                    edit.setOnEditorActionListener(this);
                                    ViewStyleHelper.setImeAction(edit, EditorInfo.IME_ACTION_DONE);
                                    found = 1;
                                } else {
                                    EditText edit = (EditText) valueView;
                                    ViewStyleHelper.setImeAction(edit, EditorInfo.IME_ACTION_NEXT);
                                }
                            }
                        }
                    }
                } catch (PositionException pe) {
                    // be robust
                }
            }
        }
    }

    /**
     * Clears entered values for a particular row thus discarding locally entered values.
     *
     * @param rowIdx the row index
     */
    private void clearEnteredValues(int rowIdx) {

        // discard local entered values
        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            // Removes the key of every column of the row; keys that were never stored are simply
            // not found by Hashtable.remove.
            enteredValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
        }
    }

    /**
     * Validates the value of a table cell. Invalid values are kept for a later check.
     *
     * @param rowIdx the row index
     * @param colIdx the column index
     * @param value value to be validated
     * @return {@code false} if the validation failed
     */
    private boolean validateAndStore(int rowIdx, int colIdx, String value) {

        // Invalid values are put into enteredValues so that isReady can find them later. A valid
        // value removes its entry, except for entry type 21, which only stores values outside the
        // range. Any exception from the model is swallowed, and the method then returns true.
        try {

            byte entryType = tableModel.getEntryType(rowIdx, colIdx);
            boolean editable = tableModel.isEditable(rowIdx, colIdx);
            String[] options = getOptionTexts(rowIdx, colIdx, tableModel);

            if (entryType == 21) {

                // if we have a slider, we need to take the min/max into account
                int min = (int) tableModel.getMinValue(rowIdx, colIdx);
                // min and max are cast to int. For example, with min 0 and max 10, "7" passes,
                // "11" and "x" fail and are stored, and a blank value passes.
                int max = (int) tableModel.getMaxValue(rowIdx, colIdx);
                boolean inRange;
                try {
                    int sliderValue = Integer.parseInt(value);
                    inRange = sliderValue >= min && sliderValue <= max;
                } catch (NumberFormatException e) {
                    // Blank passes, as in InputValidator.validateStepperRange; other text fails.
                    inRange = StringUtil.isBlank(value);
                }
                if (!inRange) {
                    enteredValues.put(KeyHandler.buildCellKey(rowIdx, colIdx), value);
                    return false;
                }

            } else {
                if (!InputValidator.validate(value, entryType, editable, options)) {
                    // if not valid, store invalid value for later checkup
                    enteredValues.put(KeyHandler.buildCellKey(rowIdx, colIdx), value);
                    return false;
                }

                // Only valid values of types other than 21 clear their key; the size check just
                // skips the removal when the map is empty.
                if (enteredValues.size() > 0) {
                    enteredValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
                }
            }

        } catch (Exception e) {
            // be robust
        }

        return true;
    }

    /**
     * Checks if this view is ready, i.e. all entered values are valid.
     */
    @Override
    public boolean isReady() {

        // In the detail view the focused value is committed first, so its latest text is the one
        // validated.
        if (tableModel.isDetailView()) {
            commitFocusedValue();

            boolean ready = true;

            for (int colIdx = 0; colIdx < columnCount; colIdx++) {
                MultiTextItem titem = valueViews[colIdx];
                if (titem != null) {

                    // The scan stops at the first item whose value view is an ErrorSource
                    // reporting no error and is also Refreshable. That view is refreshed on the
                    // next frame and the screen counts as not ready.
                    final View valueView = titem.getValueView();
                    if (valueView instanceof ErrorSource && !((ErrorSource) valueView).hasError()
                            && valueView instanceof Refreshable) {
                        final Refreshable refreshedView = (Refreshable) valueView;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                refreshedView.refresh();
                            }
                        });
                        ready = false;
                        break;
                    }
                }
            }

            if (!ready) {
                // When readiness fails, the footer's OK button is released on the next frame.
                final FooterBar backDrop = findFooterBar();
                if (backDrop != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            backDrop.setOkButtonPressed(false);
                        }
                    });
                }
                return false;
            }

        } else {
            // In the table view any running edit is ended before enteredValues is scanned.
            if (tableView != null) {
                tableView.onEditingDone();
            }
        }

        invalidRowIdx = -1;
        String key = null;

        // Each stored key is validated again; keys that now pass, and keys whose row is -1, are
        // skipped. Among the rest, the row nearest the top of the item tree wins, and key keeps
        // that row's cell key.
        if (enteredValues.size() != 0) {
            Enumeration<String> enteredKeys = enteredValues.keys();
            while (enteredKeys.hasMoreElements()) {
                try {
                    String currentKey = enteredKeys.nextElement();
                    int rowIdx = KeyHandler.getRowFromKey(currentKey);
                    int colIdx = KeyHandler.getColumnFromKey(currentKey);
                    String value = enteredValues.get(currentKey);
                    byte entryType = tableModel.getEntryType(rowIdx, colIdx);
                    boolean editable = tableModel.isEditable(rowIdx, colIdx);
                    String[] options = getOptionTexts(rowIdx, colIdx,
                            tableModel);
                    new StringBuilder().append("rowIdx=").append(rowIdx).append("colIdx=").append(colIdx)
                            .append(" value=").append(value);

                    if (entryType == 21) {
                        int min = (int) tableModel.getMinValue(rowIdx, colIdx);
                        int max = (int) tableModel.getMaxValue(rowIdx, colIdx);
                        int sliderValue;
                        try {
                            sliderValue = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            // An unparsable stored value is treated as min, so for type 21 it
                            // passes here. For example, with min 0 and max 10, "abc" becomes 0 and
                            // is skipped.
                            sliderValue = min;
                        }
                        if (sliderValue >= min && sliderValue <= max) {
                            continue;
                        }
                    } else if (InputValidator.validate(value, entryType, editable, options) || rowIdx == -1) {
                        continue;
                    }

                    if (invalidRowIdx == -1) {
                        invalidRowIdx = rowIdx;
                    } else {
                        // we choose the row that is closer to the top
                        ItemTree tree = tableModel.getItemTree();
                        // Equal or lower tree positions keep the earlier match. For example,
                        // invalid rows at tree positions 5 and then 2: the row at 2 replaces it,
                        // and a later row at 4 is ignored.
                        if (tree.indexOf(invalidRowIdx) <= tree.indexOf(rowIdx)) {
                            continue;
                        }
                        invalidRowIdx = rowIdx;
                    }
                    key = currentKey;
                } catch (PositionException e) {
                    // be robust
                }
            }

            if (invalidRowIdx != -1) {
                new StringBuilder().append("invalidationRowIdx=").append(invalidRowIdx);
                // When the invalid row is the one shown in the detail view, the column is parsed
                // from the text after the first underscore of the key, that field is refreshed,
                // and the screen stays in the detail view.
                if (tableModel.isDetailView()) {

                    if (invalidRowIdx == tableModel.getSelectedRowIdx()) {
                        final int colIdx = Integer.parseInt(key.substring(
                                key.indexOf("_") + 1));

                        if (valueViews[colIdx] != null) {
                            final View valueView = valueViews[colIdx].getValueView();
                            if (valueView instanceof ErrorSource && !((ErrorSource) valueView).hasError()
                                    && valueView instanceof Refreshable) {
                                final Refreshable refreshedView = (Refreshable) valueView;
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshedView.refresh();
                                    }
                                });
                            }
                        }

                        return false;
                    }

                    // The invalid row is a different one. A click event with the flag set goes
                    // out, and showTableView() is posted so the view returns to the table.
                    final ClickData event = new ClickData(tableModel.getQuestionId(), true);
                    eventSink.onUpdate(event);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            showTableView();
                        }
                    });
                }

                final String fieldKey = key;

                // This is posted after showTableView(), so in detail view the table view has been rebuilt
                // before this runs. It then collapses the tree, selects the invalid row, shows the
                // message and focuses the field.
                post(new Runnable() {
                    @Override
                    public void run() {

                        tableView.collapseAll();
                        tableView.deselectCurrentRow();

                        SelectableRow rowView = tableView.findRowByRowIdx(invalidRowIdx);
                        if (rowView != null) {
                            rowView.applySelection(true);
                        }
                        tableModel.selectRow(invalidRowIdx);
                        tableView.refreshAdapter();

                        setSwitchEnabled(true);

                        MessageToast.showMessage(getContext(),
                                resources.strip("table-invalid-fields"),
                                tableModel.getMessageColor(),
                                Toast.LENGTH_LONG);

                        // next, set focus and show keyboard
                        setFocusAndShowSoftKeyboard(fieldKey);
                    }
                });
                return false;
            }
        }

        return true;
    }

    /**
     * Only bound rows carry the row index tag, so a row that is not bound gives null.
     */
    private SelectableRow findRowView(int rowIdx) {

        if (tableView != null) {
            final int childCount = tableView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View rowElement = tableView.getChildRow(i);

                if (rowElement instanceof SelectableRow) {

                    SelectableRow rowView = (SelectableRow) rowElement;
                    Integer tagRowIdx = (Integer) rowView
                            .getTag(R.id.tag_table_row_idx);
                    if (tagRowIdx != null && tagRowIdx == rowIdx) {
                        return rowView;
                    }
                }
            }
        }

        return null;
    }

    private void setFocusAndShowSoftKeyboard(String key) {

        if (StringUtil.isBlank(key)) {
            return;
        }

        // The column comes from the key and the row from invalidRowIdx. Focus is set only when the
        // column is editable and the row is bound.
        final int colIdx = KeyHandler.getColumnFromKey(key);
        final TableRow rowView = tableView.findRowByRowIdx(invalidRowIdx);

        if (colIdx > -1 && tableModel.isColumnEditable(colIdx) && rowView != null) {
            // Counts only non-empty ViewGroup children, and takes the colIdx-th one as the
            // column's cell. For example, colIdx 2 skips the first two non-empty containers and
            // uses the third.
            int matchingDirectChildViewIdx = 0;
            for (int i = 0; i < rowView.getChildCount() && matchingDirectChildViewIdx <= colIdx; i++) {
                View cellElement = rowView.getChildAt(i);
                if (cellElement instanceof ViewGroup) {
                    ViewGroup cellContainer = (ViewGroup) cellElement;

                    if (cellContainer.getChildCount() > 0) {
                        if (matchingDirectChildViewIdx == colIdx) {
                            final View childView = cellContainer.getChildAt(0); // the cell value element
                            // Only text and auto-suggest table editors take focus, 400 ms later,
                            // which gives the adapter refresh posted by isReady time to run. The
                            // keyboard check uses the entry type at selectedRowIdx and this
                            // column.
                            if (childView instanceof TableEditText || childView instanceof TableAutoSuggestEditText) {

                                // wait some time and request focus
                                childView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        childView.requestFocus();
                                        try {
                                            KeyboardHelper.showKeyboardIfNeeded(childView,
                                                    tableModel.getEntryType(selectedRowIdx, colIdx));
                                        } catch (PositionException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 400L);
                            }
                            break;

                        } else {
                            ++matchingDirectChildViewIdx;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates visibility of table navigation based on whether there is a
     * preceding or a following row.
     */
    private void updateNavigationButtons() {

        int rowIdx = tableModel.getSelectedRowIdx();
        boolean precedingRowVisible = tableModel.getItemTree().hasPrevious(rowIdx);
        boolean nextRowVisible = tableModel.getItemTree().hasNext(rowIdx);

        // The bar disappears only when the selected row has no neighbour on either side. A missing
        // side is INVISIBLE rather than GONE, so the other side keeps its place.
        navLayout.setVisibility(precedingRowVisible || nextRowVisible ? View.VISIBLE : View.GONE);
        prevRowButton.setPressed(false);
        prevRowButton.setVisibility(precedingRowVisible ? View.VISIBLE : View.INVISIBLE);
        prevRowText.setVisibility(prevRowButton.getVisibility());
        nextRowButton.setPressed(false);
        nextRowButton.setVisibility(nextRowVisible ? View.VISIBLE : View.INVISIBLE);
        nextRowText.setVisibility(nextRowVisible ? View.VISIBLE : View.INVISIBLE);

        // With accessibility on, the icon buttons' descriptions are cleared, and only the text
        // label of a side that has a neighbour is made accessible.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.clearDescription(prevRowButton);
            AccessibilityHelper.clearDescription(nextRowButton);
            if (precedingRowVisible) {
                AccessibilityHelper.setAccessible(prevRowText, true);
            } else {
                AccessibilityHelper.clearDescription(prevRowText);
            }
            if (nextRowVisible) {
                AccessibilityHelper.setAccessible(nextRowText, true);
            } else {
                AccessibilityHelper.clearDescription(nextRowText);
            }
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onViewSelected(View view) {
    }

    @Override
    public void onPrepare() {
    }

}
