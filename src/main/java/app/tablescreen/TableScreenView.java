/*
 * Shows a data-driven table as a vertical stack of TableRows, with an optional search-field row
 * and column-header row above it. It can also switch to a detail view that shows the selected row
 * as a form with previous/next navigation. The constructor builds the header rows and validates
 * every cell, then initViews lays out the content and calls refreshTable, which builds the cell
 * groups into rowGroups and adds them to rowContainer. Edits come back through the value and
 * selection callbacks. Invalid values are kept in editedValues, which isReady re-checks before
 * navigation; valid values go to eventSink. Model changes arrive through addTableRow,
 * removeTableRow and updateTableCell, and applyUpdates finishes them.
 */
package app.tablescreen;

import app.model2.Border;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.table.TableColumnHeader;
import com.zenlaro.client.android.ui.table.widget.TableEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.quiz.model.QuizData;
import app.form4.ChoiceOption;
import app.form4.FormViewOptions;
import app.form4.AnswerRecord;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.model2.Color2;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.SafeValueReader;
import app.ui.helpers.InputValidator;
import app.ui2.MultiTextItem;
import app.base.label.ValueTextView;
import app.base.date.DateEditText;
import model.PositionException;
import model.Span;
import app.screen2.ScreenView;
import app.ui.style.UiDimens;
import app.ui.style.FontSizes;
import app.ui.style.ViewFactory;
import app.ui.fields.FormFieldView;
import app.tablefield.TableFieldButton;
import app.tablefield.TableFieldCheckBox;
import app.tablefield.TableFieldDate;
import app.tablefield.TableFieldDropdown;
import app.tablefield.TableFieldText;
import app.tablefield.TableFieldLabel;
import app.tablefield.event.CellCallback;
import app.tablefield.event.CellCoordinates;
import app.tablefield.event.DataPosition;
import app.tablefield.event.KeyHandler;
import app.tablefield.event.SelectableRow;
import app.tablefield.event.TableActionListener;
import app.tablefield.event.TableOptions;
import app.tablefield.event.TableOptionsDialog;
import app.tablefield.event.TableOptionsListener;
import app.events2.FocusChangeData;
import app.events2.TextValueData;
import app.events2.SortRequest;
import app.events2.SwitchViewEvent;
import app.answers.DialogAnswerField;
import ui.search.SelectEditText;
import ui.search.SearchEditText;
import ui.search.DropDownEditText;
import ui.search.SearchDateEditText;
import ui.search.SearchFocusListener;
import app.index.ItemTree;
import app.codes.ByteCodeRules;
import app.codes.ByteCodeSets;
import app.radio.BaseScreenView;
import app.radio.ViewEventListener;
import app.radio.ValueListener;
import app.radio.SelectionListener;
import app.radio.MessageToast;
import app.radio.ErrorSource;
import app.radio.Refreshable;
import app.text.TextWidthMeasurer;
import app.control.DeviceController;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.ui.header.SwitchViewHost;
import app.ui.header.SwitchViewListener;
import app.events3.ErrorLog;
import app.util.StringUtil;
import screen.ScreenHandler;

import com.zenlaro.client.android.ui.header.HeaderBar;
import app.ui.action.ScreenContentView;
import app.ui.complex.ComplexTitleBar;
import app.ui.action.SignatureCallback;
import app.text.TextMetrics;
import accessibility.AccessibilityHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Screen view showing a table of rows with optional search fields and column headers,
 * and a detail view for the selected row.
 */
public class TableScreenView extends ScreenView implements TextWidthMeasurer, IconButton.OnIconButtonClickListener, View.OnLongClickListener, CellCallback, View.OnClickListener, SwitchViewListener, SignatureCallback, TableActionListener, TableOptionsListener, DeviceController, SelectionListener, ViewTreeObserver.OnGlobalLayoutListener, ViewEventListener, TextView.OnEditorActionListener, SearchFocusListener, app.tablefield.event.SelectionListener, ValueListener {

    /**
     * The form data cast to QuizData. Every query about rows, cells, columns, selection and
     * styling goes through this object, and the view reads the selected row index back from it
     * instead of trusting selectedRowIdx alone.
     */
    private final QuizData dataProvider;
    /**
     * Colour palette of the data provider, used for the header-row background and passed on to the
     * search filter views.
     */
    private final Canvas2 palette;
    private final ValueSource styles;
    /**
     * Localized label of the options button. It is shown only when hasSearchPanel is true.
     */
    private final String settingsLabel;
    /**
     * Vertical container of the table rows. It becomes null a frame after onScreenHidden, and the
     * row lookups guard against that.
     */
    private LinearLayout rowContainer;
    /**
     * Holds the row navigation bar and the detail widgets of the selected row while the detail
     * view is shown. It is GONE in table view.
     */
    private LinearLayout detailLayout;
    /**
     * Created once by getRowNavigation and reused. It is detached from its old parent each time
     * the detail view is rebuilt.
     */
    private LinearLayout rowNavLayout;
    private int firstRowChildIdx = 2; // index of the first table row inside the row container
    private IconButton prevRowButton, nextRowButton;
    private TextView prevRowText, nextRowText;
    /**
     * Options dialog opened by clearState. onScreenHidden dismisses it if it is still showing.
     */
    private TableOptionsDialog detailDialog;
    private int selectedRowIdx; // Selection/edit row
    /**
     * Start of the anchor span from the data provider, or -1 for none. refreshTable resets it, and
     * the runnable posted by scrollToRow resets it one frame after it is set.
     */
    private int anchorRowIdx = -1;
    private int pendingRowIdx; // target row of the previous/next row buttons

    /**
     * Data row of the earliest failing entry found by the last isReady run, in ItemTree order, or
     * -1 when every recorded entry passed.
     */
    private int invalidRowIdx = -1;
    /**
     * True when the question type is 37. In that mode cells get no value-change listeners, long
     * presses are ignored, the switch button stays off and selecting a row sends an "X" result
     * instead of an action.
     */
    private final boolean readOnly;
    /**
     * True while the detail view is shown. showDetailView sets it from isDetailView().
     * showTableView clears it only in a posted runnable, so callbacks in the same frame still see
     * detail mode.
     */
    private boolean editMode = false;

    /**
     * One density-independent pixel, converted to device pixels.
     */
    private final int borderPx;
    /**
     * Spacing between columns, 5 dp rounded to whole pixels, passed to computeColumnWidths.
     */
    private final int cellSpacingPx;
    /**
     * Sum of the 6 dp left and 6 dp right padding. It is subtracted from the screen width to get
     * the width the columns may share.
     */
    private final int horizontalPaddingPx;
    /**
     * Target of the options button: the dialog toolbar when isDialog, the footer bar otherwise.
     * onClick compares clicks against this reference.
     */
    private ScreenContentView actionBar;
    private FooterBar footerActions;
    /**
     * Bar whose switch-view button toggles between table and detail view. In a dialog it is the
     * same toolbar object as actionBar.
     */
    private SwitchViewHost switchViewBar;
    private Size2 sizeInfo;
    /**
     * Screen width from sizeInfo. applyState refreshes it when the size changes.
     */
    private int availableWidth;
    /**
     * Cell to focus once layout has happened: start is the row index and end is the column index.
     * onGlobalLayout consumes it and sets it to null after the first attempt that does not throw.
     */
    private Span pendingFocus = null;
    /**
     * The search thread in onValuesChanged waits while this is non-zero. Only applyUpdates resets
     * it to 0.
     */
    private int pendingRequests = 0;

    private final View focusDummy; // focus dummy for keyboard navigation

    /**
     * Values that are not yet sent, keyed by KeyHandler.buildCellKey(row, column). Invalid entries are
     * recorded by validateCell, and detail-mode input by onItemSelected, showTooltip and
     * showDetailDialog. isReady re-validates everything here before navigation.
     */
    private Hashtable<String, String> editedValues = new Hashtable<>();

    /**
     * Set once buildRows has run.
     */
    private boolean rowsBuilt = false;

    /**
     * Cell groups indexed by data row index, then by column index. addTableRow and removeTableRow
     * insert and remove entries here so the list stays aligned with the provider's rows, and
     * updateRowTags renumbers the tags afterwards. addRows re-parents these same groups on each
     * rebuild instead of creating new ones.
     */
    private List<List<ViewGroup>> rowGroups = new ArrayList<>();
    /**
     * Set by addTableRow and removeTableRow, cleared by beginUpdates. When either count is non-zero,
     * applyUpdates rebuilds all rows.
     */
    private int addedRowCount = 0;
    /**
     * Count of removeTableRow calls since the last beginUpdates. See addedRowCount.
     */
    private int removedRowCount = 0;
    /**
     * True from the moment a search is fired until applyUpdates, so addRows does not move focus to
     * the selected row meanwhile.
     */
    private boolean focusPending = false;

    /**
     * Scroll content container. It stays null in a dialog without a scroll container, where
     * rowContainer goes straight into contentLayout.
     */
    private ViewGroup synevelContentView;
    /**
     * Top-level content of the screen. Title label, toolbar and, outside dialogs, the header rows
     * are inserted into it at fixed indices.
     */
    private ViewGroup contentLayout;

    /**
     * Toolbar with the switch and options buttons, created only when isDialog.
     */
    private ComplexTitleBar toolbar;

    /**
     * Number of data columns, fixed at construction. It sizes cellViews, columnHeaders and
     * cellWidgets.
     */
    private final int columnCount;
    /**
     * Search-field view of each column, or null for a hidden column of type 32. For a column that
     * is not a search column it is an empty LinearLayout, which keeps the columns aligned.
     */
    private View[] cellViews;
    /**
     * Header view of each column. Entries for hidden columns stay null.
     */
    private TableColumnHeader[] columnHeaders;
    /**
     * Detail-view widgets of the selected row, one per column. createCells fills it; the
     * detail-mode callbacks and isReady read it.
     */
    private final MultiTextItem[] cellWidgets;

    /**
     * Width in pixels left for the columns after horizontal padding, e.g. 1080 px available minus
     * 12 dp of padding.
     */
    private int columnsWidthPx;

    /**
     * From isSwitchViewEnabled(). When false, setSwitchButtonEnabled never enables the switch-view
     * button.
     */
    private final boolean searchEnabled;

    /**
     * Whether an options panel exists. It controls whether the options button is shown and whether
     * the dialog toolbar gets the settings icons.
     */
    private final boolean hasSearchPanel;
    /**
     * Rows that show the column headers and the search fields
     */
    private TableRow columnHeaderRow, cellRow;

    /**
     * Per-column layout weights from computeColumnWidths. A weight of 0 means the column's views
     * exist but are not added to any row.
     */
    private int[] columnWidths;
    /**
     * Current show/hide choice for the search row and the column-header row. The options dialog
     * changes it through onOptionsChanged.
     */
    private TableOptions rowVisibility;


    public TableScreenView(View rootView, FormViewOptions data, boolean isDialog, ScreenHandler screenHandler, BaseScreenView baseScreenView, ErrorLog errorLog, boolean isAnimated, Size2 info) {

        // The superclass sets up the fields used below and in initViews, such as fieldConfig,
        // isDialog, eventSink, viewCreator and resources.
        super(rootView, data, isDialog, screenHandler, baseScreenView, errorLog);
        setContentDescription("TableScreenView");

        // The table-settings label is looked up once through the shared proxy's localizer.
        settingsLabel = ZenlaroClientProxy.getInstance().getLocalizer().strip("table-settings");
        dataProvider = (QuizData)data;
        palette = dataProvider.getPalette();
        styles = dataProvider.getStyles();

        // Seeds the local selection from the provider so that the first addRows highlights and
        // focuses the right row.
        selectedRowIdx = dataProvider.getSelectedRowIndex();
        readOnly = (dataProvider.getQuestionType() == 37);

        sizeInfo = info;
        availableWidth = sizeInfo.getWidth();

        // Conversions happen once here; every later use reads the cached pixel values.
        borderPx = (int)DisplayUtils.dpToPx(1);
        cellSpacingPx = Math.round(DisplayUtils.dpToPx(5));

        int leftPaddingPx = (int)DisplayUtils.dpToPx(6);
        int rightPaddingPx = (int)DisplayUtils.dpToPx(6);

        horizontalPaddingPx = leftPaddingPx + rightPaddingPx;

        // Focusable dummy created at construction so keyboard navigation has a target that is not
        // a cell.
        focusDummy = ViewFactory.createFocusableDummyLayout();
        focusDummy.setFocusable(true);

        columnCount = dataProvider.getColumnCount();

        cellViews = new View[columnCount];
        columnHeaders = new TableColumnHeader[columnCount];
        cellWidgets = new MultiTextItem[columnCount];

        // Both this block and the ternary two statements below yield the span's start, or -1 when
        // there is no anchor span.
        Span s = dataProvider.getAnchorPosition();
        if (s != null) {
            anchorRowIdx = s.getStart();
        }

        // Example: 720 px available and 12 dp of padding at density 2 (24 px) leave 696 px for the
        // columns.
        columnsWidthPx = availableWidth - horizontalPaddingPx;

        // Focus target applied by onGlobalLayout after the first layout pass.
        pendingFocus = dataProvider.getFocusPosition();
        anchorRowIdx = dataProvider.getAnchorPosition() != null ? dataProvider.getAnchorPosition().getStart() : -1;

        searchEnabled = dataProvider.isSwitchViewEnabled();

        hasSearchPanel = dataProvider.hasSearchPanel();

        // Shared layout params of both header rows: full width, wrapped height, with the cell
        // margin above and below.
        TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.topMargin = rowLayoutParams.bottomMargin = UiDimens.cellMargin;

        columnHeaderRow = new TableRow(getContext());
        columnHeaderRow.setLayoutParams(rowLayoutParams);
        columnHeaderRow.setPadding(0, UiDimens.cellMargin, 0, UiDimens.cellMargin);
        columnHeaderRow.setBackgroundColor(palette.getBackgroundColor());

        cellRow = new TableRow(getContext());
        cellRow.setLayoutParams(rowLayoutParams);

        // Weights are computed before rebuildTable because every header and search cell uses
        // columnWidths[i] as its layout weight. Passing this supplies measure(), which the
        // computation can use to size column captions.
        columnWidths = dataProvider.computeColumnWidths(columnsWidthPx, cellSpacingPx, this);

        rowVisibility = new TableOptions(dataProvider.isSearchRowVisible(), dataProvider.isHeaderRowVisible());

        // Builds search fields and column headers from scratch, so cellViews and columnHeaders are
        // filled before initViews adds the header rows.
        rebuildTable(false /* incremental */);

        // Validation runs before initViews builds the cell groups, so editedValues already holds
        // every invalid value when createCell passes editedValues to createTableValueView.
        validateAllRows();

        // Must come last: it needs the header rows, the column widths and the validated
        // editedValues prepared above.
        initViews();
    }

    /**
     * Fills cellRow and columnHeaderRow. With incremental false it creates a new search field and
     * header view for each column that is not hidden. With incremental true it reuses the existing
     * views and only reapplies the layout weights from columnWidths, which is what applyState
     * needs after a size change.
     */
    private void rebuildTable(boolean incremental) {

        // Both header rows are emptied first so the rows are never added twice on a second call,
        // e.g. from onPrepare or applyState.
        cellRow.removeAllViewsInLayout();
        columnHeaderRow.removeAllViewsInLayout();

        // Collects the font-size byte of each visible column's style; the largest one chooses a
        // single theme colour for all headers.
        List<Byte> columnSearchTypes = new ArrayList<>();

        for (int i = 0; i < columnCount; i++) {

            if (columnWidths[i] > 0) {
                columnSearchTypes.add(dataProvider.getColumnStyle(i).getFontSize());
            }
        }

        // Example: visible columns with font sizes 2, 5 and 3 give getMaxByte 5, and
        // getThemeColor(5) colours every header alike.
        int themeColor = ViewStyleHelper.getThemeColor(ViewStyleHelper.getMaxByte(columnSearchTypes));

        for (int i = 0; i < columnCount; i++) {

            // Columns of type 32 get neither search field nor header, and their cellViews entries
            // stay null.
            if (!isHiddenColumn(i)) {

                try {

                    if (!incremental) {

                        byte colAlignment = dataProvider.getColumnAlignment(i);
                        ChoiceOption [] choices = dataProvider.getSearchChoices(i);
                        byte searchType = dataProvider.getSearchType(i);
                        byte cellType = dataProvider.getColumnType(i);

                        // For a column that is not a search column this returns an empty
                        // LinearLayout. The placeholder still takes its weight in cellRow, so the
                        // search cells line up with the headers.
                        View searchFieldEdit = createHeaderCell(i, dataProvider.getHeaderStyle(), colAlignment, cellType, choices, searchType);

                        // The column index is kept as the view tag.
                        searchFieldEdit.setTag(i);

                        // focus the dedicated search column
                        if (dataProvider.isFocusedSearchColumn(i)) {
                            // The dedicated search column takes focus and opens the soft keyboard
                            // only if it is not already focused, so a rebuild does not toggle the
                            // keyboard closed again.
                            if (!searchFieldEdit.isFocused()) {
                                searchFieldEdit.requestFocus();
                                KeyboardHelper.toggleKeyboard(searchFieldEdit);
                            }
                        }

                        cellViews[i] = searchFieldEdit;
                    }

                    // Width 0 with weight columnWidths[i] lets TableRow split the row width in
                    // proportion to the weights.
                    TableRow.LayoutParams layoutParams  = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, columnWidths[i]);

                    layoutParams.setMargins(UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin, 0);

                    cellViews[i].setLayoutParams(layoutParams);

                    if (cellViews[i] != null) {
                        // A zero-width column keeps its view in cellViews but stays out of the
                        // row, so collectSearchValues can still read it.
                        if (columnWidths[i] > 0) {
                           cellRow.addView(cellViews[i]);
                        }
                    }

                    if (!incremental) {

                        Color2 tabColor = dataProvider.getColumnStyle(i);
                        byte itemStyle  = dataProvider.getHeaderItemStyle(i);
                        String text     = dataProvider.getColumnTitle(i);
                        boolean ableToSort  = dataProvider.isSortable(i);
                        boolean selected    = dataProvider.getItemTree().isSelected(i);
                        boolean asc         = dataProvider.getItemTree().isAscending(i);

                        // Inflated without a parent; layout params are set below before the header
                        // is added to columnHeaderRow.
                        TableColumnHeader columnHeader = (TableColumnHeader)LayoutInflater.from(getContext()).inflate(R.layout.table_column_header, null);

                        // The header shows the sort state of column i from the ItemTree. The last
                        // argument is passed as false.
                        columnHeader.bind(dataProvider.getPalette(), dataProvider.getStyles(), tabColor, itemStyle, ableToSort, asc, selected, text, i, themeColor, false);

                        // Header taps arrive in onSelectionChanged, which requests a sort on that
                        // column.
                        columnHeader.addSortListener(this);

                        columnHeaders[i] = columnHeader;
                    }

                    TableRow.LayoutParams headerLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, columnWidths[i]);

                    headerLayoutParams.setMargins(UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin);

                    columnHeaders[i].setLayoutParams(headerLayoutParams);

                    if (columnHeaders[i] != null) {
                        if (columnWidths[i] > 0) {
                            columnHeaderRow.addView(columnHeaders[i]);
                        }
                    }

                } catch (PositionException e) {

                    // A PositionException from the provider skips the rest of this column; other
                    // columns are still built.
                    Log.e("TableScreenView", "Error initializing Table header. Table cell (" + e.describePosition() + ") is not initialized.");
                }
            }
        }

        // Visibility follows the current options choice every time the rows are rebuilt.
        cellRow.setVisibility(rowVisibility.getShowSearchFields() ? View.VISIBLE : View.GONE);
        columnHeaderRow.setVisibility(rowVisibility.getShowColumnHeaders() ? View.VISIBLE : View.GONE);
    }

    /**
     * Full first build of the table body. It creates all cell groups, removes old rows, places the
     * header rows, adds one TableRow per ItemTree entry and sets the keyboard actions of the last
     * editable cells. buildRows must run before addRows because addRows reads rowGroups by row
     * index.
     */
    private void refreshTable() {

        buildRows(false /* rebuild */);

        // Only the dialog layout has a toolbar; in other layouts toolbar stays null.
        if (isDialog) {
            toolbar.setVisibility(dataProvider.isToolbarVisible() ? View.VISIBLE : View.GONE);
        }

        clearRows();
        attachHeaderRows();
        addRows();
        setLastRowImeActions();
        // The switch-view button is enabled only when the provider reports a selected row, and
        // setSwitchButtonEnabled adds its own conditions.
        setSwitchButtonEnabled(dataProvider.getSelectedRowIndex() != -1);
        // The anchor is used for a single build and then cleared.
        if (anchorRowIdx >= 0) {
            new StringBuilder().append("A  *** ANCHOR ROW IDX: ").append(anchorRowIdx);
            anchorRowIdx = -1;
        }
    }

    /**
     * Creates the screen's view hierarchy once. It places the bars and the scroll container
     * differently for dialog and full-screen layouts, then adds the row container and the detail
     * container, and finally runs refreshTable. firstRowChildIdx is set here to match where
     * attachHeaderRows will put the header rows.
     */
    private void initViews() {

        if (isDialog) {

            // Each icon is fetched in two variants; the boolean picks one of the pair. All four
            // are cast to Bitmap.
            Bitmap d_edit = (Bitmap) fieldConfig.getEditIcon(false);
            Bitmap dm_edit = (Bitmap) fieldConfig.getEditIcon(true);
            Bitmap d_search = (Bitmap) fieldConfig.getSettingsIcon(false);
            Bitmap dm_search = (Bitmap) fieldConfig.getSettingsIcon(true);

            if (hasSearchPanel) {
                // This passes the view twice as a listener, so toolbar clicks come back to onClick
                // and onSwitchViewClicked.
                toolbar = createButtonWithListeners(d_edit, dm_edit, d_search, dm_search, settingsLabel, this, this);
            } else {
                toolbar = createButtonWithListeners(d_edit, dm_edit, null, null, null, this, this);
            }

            // In a dialog the same toolbar serves as the switch-view bar and as the action bar.
            switchViewBar = toolbar;
            // Disabled until a row is selected.
            switchViewBar.setSwitchViewButtonEnabled(false);

            actionBar = toolbar;

            // With a scroll container the header rows go into contentLayout above the scroll view,
            // so rowContainer holds only data rows and firstRowChildIdx is 0.
            if (dataProvider.hasScrollContainer()) {

                contentLayout = ViewFactory.createSimpleScreenContentLayout();
                addView(contentLayout);

                View synevelContentLayout = ViewFactory.createSimpleScreenScrollView(dataProvider);

                synevelContentView = (ViewGroup) synevelContentLayout.findViewById(R.id.SynevelScreenContent);

                contentLayout.addView(synevelContentLayout);

                firstRowChildIdx = 0;

            } else {

                // Without a scroll container attachHeaderRows puts cellRow and columnHeaderRow as
                // the first two children of rowContainer, so the data rows start at child 2.
                View synevelContentLayout = ViewFactory.createSimpleScreenScrollView(dataProvider);

                addView(synevelContentLayout);

                contentLayout = (ViewGroup) synevelContentLayout.findViewById(R.id.SynevelScreenContent);

                firstRowChildIdx = 2;
            }

        } else {

            // In full-screen layout the switch button sits in the screen header and the options
            // button in the footer bar.
            switchViewBar = setupHeader(dataProvider);

            Bitmap leftPortrait = (Bitmap)fieldConfig.getEditIcon(false);
            Bitmap leftlLandscape = (Bitmap)fieldConfig.getEditIcon(true);

            // The switch button starts with the edit icons; showDetailView swaps in the table
            // icons and showTableView swaps them back.
            switchViewBar.setSwitchViewIcons(leftPortrait, leftlLandscape);
            switchViewBar.setSwitchViewButtonEnabled(false);
            switchViewBar.setSwitchViewButtonListener(this);

            FooterBar footerBar = findFooterBar();
            footerActions = footerBar;
            actionBar = footerBar;

            Bitmap rightPortrait = (Bitmap)fieldConfig.getSettingsIcon(false);
            Bitmap rightLandscape = (Bitmap)fieldConfig.getSettingsIcon(true);

            footerBar.setActionButtonIcons(rightPortrait, rightLandscape);
            actionBar.setActionButtonListener(this);

            contentLayout = ViewFactory.createSimpleScreenContentLayout();

            addView(contentLayout);

            View synevelContentLayout = ViewFactory.createSimpleScreenScrollView(dataProvider);

            synevelContentView = (ViewGroup) synevelContentLayout.findViewById(R.id.SynevelScreenContent);

            contentLayout.addView(synevelContentLayout);

            firstRowChildIdx = 0;
        }

        // The title label goes to index 0. In a dialog the toolbar is then inserted above it,
        // which gives toolbar, label, then the rest.
        label = createLabel(dataProvider.getTitle());

        contentLayout.addView(label , 0);

        if (isDialog) {
            contentLayout.addView(toolbar , 0);
        }

        // The options button is visible only when an options panel exists.
        actionBar.setActionButtonVisible(hasSearchPanel, settingsLabel);

        // Search values that are waiting are read now and sent after the first layout, further
        // down.
        String [] sound = dataProvider.getPendingSearchValues();

        // Contains the table rows
        rowContainer = new LinearLayout(getContext());
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowContainer.setLayoutParams(rowParams);
        rowContainer.setVisibility(View.VISIBLE);
        // Drives onGlobalLayout, which applies pendingFocus once the rows have been laid out.
        // onScreenHidden removes this listener.
        rowContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Rows go into the scroll content when there is one, otherwise straight into
        // contentLayout.
        if (synevelContentView != null) {

            synevelContentView.addView(rowContainer);

        } else {

            contentLayout.addView(rowContainer);
        }

        // Detail container, hidden until showDetailView.
        detailLayout = new LinearLayout(getContext());
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams detailListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailLayout.setLayoutParams(detailListParams);
        detailLayout.setVisibility(View.GONE);

        contentLayout.addView(detailLayout);

        // focus dummy that hides the keyboard when it gains focus
        View focusView = new View(getContext());
        focusView.setFocusable(true);
        focusView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    KeyboardHelper.hideKeyboard(v);
                }
            }
        });

        // refreshTable needs rowContainer, and rowContainer must already be attached, because
        // attachHeaderRows may add the header rows into it.
        refreshTable();

        if (sound != null) {

            // Posting defers the search request until the current message is done, after the table
            // has been built.
            post(new Runnable() {

                @Override
                public void run() {

                    onValuesChanged(sound);
                }
            });
        }
    }

    /**
     * Type 32 marks a column that has no search field, no header and no place in the header rows.
     */
    private boolean isHiddenColumn(int colIdx) {
        int cellType = dataProvider.getColumnType(colIdx);
        return (cellType == 32);
    }

    /**
     * Checks one cell value and records the outcome in editedValues. An invalid value is stored
     * under the cell's key. A valid value removes the key, except for constraint type 21, where
     * the entry is left and isReady's re-check passes it later. Returns true when valid. Any
     * exception from the provider is swallowed and the result stays true.
     */
    private boolean validateCell(int rowIdx, int colIdx, String value) {

        boolean valid = true;

        try {

            byte cellType = dataProvider.getCellConstraint(rowIdx, colIdx);

            boolean mandatory = dataProvider.isEditable(rowIdx, colIdx);

            // Labels of the cell's choices, or null when the provider has none. The validator uses
            // them to check choice answers.
            String [] answerValues = getAnswerValues(rowIdx, colIdx, dataProvider);

            // Type 21 is checked as an integer range. Example: min 1, max 10: "7" is valid, "12"
            // is invalid, blank is valid and "abc" is invalid.
            if (cellType == 21) {

                // The min and max values are narrowed to int, dropping any fractional part.
                int min = (int) dataProvider.getMinValue(rowIdx, colIdx);
                int max = (int) dataProvider.getMaxValue(rowIdx, colIdx);

                try {

                    int specialValue = Integer.parseInt(value);

                    valid = specialValue >= min && specialValue <= max;

                } catch (NumberFormatException ex) {

                    // Blank is valid, as in InputValidator.validateStepperRange; other text is not.
                    valid = StringUtil.isBlank(value);
                }

            } else {

                // Every other type uses the shared validator with the cell's constraint, the
                // isEditable flag and the allowed choice labels.
                valid = InputValidator.validate(value, cellType, mandatory, answerValues);
            }

            if (!valid) {

                editedValues.put(KeyHandler.buildCellKey(rowIdx, colIdx), value);

            } else if (cellType != 21) {

                // The size check skips the removal when nothing is recorded.
                if (editedValues.size() > 0) {
                    editedValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
                }
            }

        } catch (Exception e) {

        }

        return valid;
    }

    /**
     * Appends one view per ItemTree entry to rowContainer. Group entries become a single header
     * cell; data entries become a TableRow that starts with a focus dummy and continues with the
     * cached cell groups of the visible columns. The cell groups must have no parent: clearRows
     * detaches them before this runs again.
     */
    private void addRows() {

        cellRow.setVisibility(rowVisibility.getShowSearchFields() ? View.VISIBLE : View.GONE);
        columnHeaderRow.setVisibility(rowVisibility.getShowColumnHeaders() ? View.VISIBLE : View.GONE);

        ItemTree tree = dataProvider.getItemTree();

        // The loop follows ItemTree order, which is display order after sorting and searching, so
        // a visible position can differ from the data row index.
        for (int visibleRowIdx = 0; visibleRowIdx < tree.getCount(); visibleRowIdx++) {

            if (tree.isHeader(visibleRowIdx)) {

                TableRow headerRow = new TableRow(getContext());
                headerRow.addView(KeyHandler.createHeaderCell(getContext(), tree, visibleRowIdx));
                // Group header rows carry no row index tag, so getRowView and findRowView skip
                // them.
                headerRow.setTag(R.id.tag_table_row_group_header, Boolean.TRUE);
                rowContainer.addView(headerRow);

            } else {

                // Maps the visible position to the data row index used by rowGroups and the
                // provider.
                int rowIdx = tree.getId(visibleRowIdx);


                boolean selected = rowIdx == dataProvider.getSelectedRowIndex();
                TableRow tableRow = KeyHandler.createRow(getContext(), tree, visibleRowIdx, selected, dataProvider.getRowStyle());
                tableRow.setOnClickListener(this);
                tableRow.setOnLongClickListener(this);
                tableRow.setTag(R.id.tag_table_row_idx, rowIdx);

                // Reuses the groups built by buildRows or addTableRow; no cell views are created
                // here.
                List<ViewGroup> cellGroups = rowGroups.get(rowIdx);


                // Child 0 of each data row. It has zero weight, so it takes no width but can hold
                // focus for the row as a whole. Several methods start at child 1 because of it.
                View dummyTableView = new View(getContext());
                TableRow.LayoutParams dummyParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 0);
                dummyTableView.setLayoutParams(dummyParams);
                dummyTableView.setTag(R.id.tag_field_dummy, Boolean.TRUE);
                dummyTableView.setTag(R.id.tag_table_row_idx, rowIdx);

                boolean rowFocusableViews = true;

                // The dummy can take focus only when the question type is not a mid code;
                // otherwise row focus falls to the cells.
                if (!ByteCodeSets.isMidCode(dataProvider.getQuestionType())) {

                    dummyTableView.setFocusable(true);
                    dummyTableView.setFocusableInTouchMode(true);

                    // The selected row grabs focus only when no search is in flight. While one is
                    // pending, focusPending keeps a search field from losing focus.
                    if (selected && !focusPending) {
                        dummyTableView.requestFocus();
                    }

                    dummyTableView.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            new StringBuilder().append("dummyTableView: isInTouchMode:").append(v.isInTouchMode())
                                    .append(" isInEditMode:").append(v.isInEditMode());

                            if (hasFocus) {

                                // The row index is read from the tag at focus time, so renumbering
                                // by updateRowTags takes effect without a new listener.
                                int rowIdx = (int) v.getTag(R.id.tag_table_row_idx);
                                onItemClicked(rowIdx);

                                // Tag set below once all cells of the row have been checked.
                                boolean noFocusables = (boolean)v.getTag(R.id.tag_table_row_no_focusable_items);

                                if (noFocusables) {
                                    // hide the keyboard when the row has no focusable items
                                    KeyboardHelper.hideKeyboard(v);
                                }
                            }
                        }
                    });

                } else {

                    dummyTableView.setFocusable(false);
                    dummyTableView.setFocusableInTouchMode(false);
                }

                tableRow.addView(dummyTableView);

                // cellGroups holds one group per column, so columnIdx indexes columnWidths
                // directly; a zero-width column is left out of the row.
                for (int columnIdx = 0; columnIdx < cellGroups.size(); columnIdx++) {

                    ViewGroup cellGroup = cellGroups.get(columnIdx);

                    if (columnWidths[columnIdx] > 0) {
                        tableRow.addView(cellGroup);

                        // Once one visible cell is both editable and answered, the flag turns
                        // false and the remaining cells are not queried.
                        if (rowFocusableViews) {

                            try {

                                boolean mandatory = dataProvider.isEditable(rowIdx, columnIdx);
                                boolean hasAnswer = dataProvider.hasAnswer(rowIdx, columnIdx);

                                if (mandatory && hasAnswer) {
                                    rowFocusableViews = false;
                                }

                            } catch (PositionException e) {

                                // nothing to do
                            }
                        }
                    }
                }

                // True only when no visible cell of this row is both editable and answered. The
                // dummy's focus listener then hides the keyboard.
                dummyTableView.setTag(R.id.tag_table_row_no_focusable_items, rowFocusableViews);

                rowContainer.addView(tableRow);
            }

        } //for
    }

    /**
     * Pushes the value of the focused detail widget through onItemSelected, as if its value had
     * changed. It handles a focused TextItemEditText and a FormFieldView whose inner input is
     * focused, and stops after the first match. Widgets without cell coordinates in their tag are
     * skipped.
     */
    private void commitFocusedEdit() {

        // Scan all cell widgets and commit the focused EditText
        for (int cellIdx = 0; cellIdx < columnCount; cellIdx++) {

            MultiTextItem container = cellWidgets[cellIdx];

            if (container == null) {

                continue;
            }

            View answerView = container.getValueView();

            if (answerView != null) {

                if (answerView instanceof TextItemEditText && answerView.isFocused()) {

                    // Only views tagged with their cell coordinates can be mapped back to a
                    // provider cell.
                    Object tag = ((TextItemEditText) answerView).getTag();

                    if (tag != null && tag instanceof CellCoordinates) {

                        this.onItemSelected(answerView, null);

                        return;
                    }

                } else  {

                    if (answerView instanceof FormFieldView) {

                        // A FormFieldView is not focused itself; its inner input is.
                        AutoCompleteTextView stepperInput = ((FormFieldView)answerView).getStepperEditText();

                        if (stepperInput != null && stepperInput.isFocused()) {

                            Object tag = answerView.getTag();

                            if (tag != null && tag instanceof CellCoordinates) {

                                this.onItemSelected(answerView, null);

                                return;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * In detail view this rebuilds the detail form for the provider's selected row. In table view
     * it only invalidates the rows, because highlighting is applied directly on the row views.
     */
    private void refreshSelection() {

        if (dataProvider.isDetailView()) {

            this.rebuildSelectedRow(dataProvider.getSelectedRowIndex());

        } else {

            rowContainer.invalidate();
        }
    }

    /**
     * Detach view from its parent.
     */
    private void detachFromParent(View view) {

        if (view != null) {

            ViewParent parent = view.getParent();

            if (parent != null && parent instanceof ViewGroup) {

                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * Validates every provider cell so that editedValues holds every value that currently fails.
     */
    private void validateAllRows() {

        for (int rowIdx = 0; rowIdx < dataProvider.getRowCount(); ++rowIdx) {

            this.validateRow(rowIdx);
        }
    }

    /**
     * A PositionException skips only that cell; the other columns of the row are still checked.
     */
    private void validateRow(int rowIdx) {

        for (int colIdx = 0; colIdx < columnCount; ++colIdx) {

            try {

                validateCell(rowIdx, colIdx, dataProvider.getCellValue(rowIdx, colIdx));

            } catch (PositionException e) {

                // nothing to do
            }
        }
    }

    /**
     * Shows the navigation bar only when the selected row has a neighbour in ItemTree order.
     * Example: on the first visible row hasPrev is false, so the previous button and text become
     * INVISIBLE; they keep their space, so the bar does not shift.
     */
    private void updateRowButtons() {

        int selectedRow = dataProvider.getSelectedRowIndex();

        boolean hasPrev = dataProvider.getItemTree().hasPrevious(selectedRow);
        boolean hasNext = dataProvider.getItemTree().hasNext(selectedRow);

        rowNavLayout.setVisibility((hasPrev || hasNext) ? View.VISIBLE : View.GONE);

        // Clears the pressed state that onClick set, now that the navigation has been carried out.
        prevRowButton.setPressed(false);
        prevRowButton.setVisibility(hasPrev ? View.VISIBLE : View.INVISIBLE);
        prevRowText.setVisibility(hasPrev ? View.VISIBLE : View.INVISIBLE);

        nextRowButton.setPressed(false);
        nextRowButton.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
        nextRowText.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Turns the cell's choices into their labels. Any exception, such as a missing choice array,
     * gives null and is swallowed.
     */
    private static String[] getAnswerValues(int rowIdx, int colIdx, QuizData data) {

        String [] answerValues = null;

        try {

            ChoiceOption[] answers = data.getCellChoices(rowIdx, colIdx);
            answerValues = new String[answers.length];

            for (int i=0; i<answers.length; i++) {

                answerValues[i] = answers[i].getLabel();
            }

        } catch (Exception e) {

            // nothing to do
        }

        return answerValues;
    }

    /**
     * Scans every child of rowContainer, header rows included, for the SelectableRow tagged with
     * rowIdx. Returns null when the container is gone or no row matches.
     */
    private SelectableRow findRowView(int rowIdx) {

        if (rowContainer == null) {

            return null;
        }

        int n = rowContainer.getChildCount();

        for (int i = 0; i < n; i++) {

            View child = rowContainer.getChildAt(i);

            if (child instanceof SelectableRow) {

                Object tag = child.getTag(R.id.tag_table_row_idx);
                // Group header rows have no index tag; the null check skips them.
                Integer idx = (Integer) tag;

                if (idx != null && idx.intValue() == rowIdx) {

                    return (SelectableRow) child;
                }
            }
        }

        return null;
    }

    /**
     * Returns the inner input of a FormFieldView when that input is editable, otherwise null.
     * Callers treat such a cell as having its own text input.
     */
    private EditText findEditTextOf(View v) {

        boolean visible = v instanceof FormFieldView && ((FormFieldView) v).getStepperEditText().isEditable();
        return visible ? ((FormFieldView) v).getStepperEditText() : null;
    }

    /**
     * Walks up from v to the nearest SelectableRow ancestor. Returns null for a view outside the
     * rows or for a null view.
     */
    private SelectableRow findRowOf(View v) {

        if (v == null) {

            return null;
        }

        View parent = (View) v.getParent();

        do {

            if (parent == null) {

                return null;
            }

            if (parent instanceof SelectableRow) {

                return (SelectableRow) parent;
            }

            // the window's root has a parent that is no view (a field outside the rows, e.g. the search row)
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;

        } while (parent != null);

        return null;
    }

    /**
     * Returns the table row view of the given row index.
     */
    private SelectableRow getRowView(int rowIdx) {

        if (rowContainer != null) {

            for (int childIdx = firstRowChildIdx; childIdx < rowContainer.getChildCount(); childIdx++) {

                View child = rowContainer.getChildAt(childIdx);
                Object tag = child.getTag(R.id.tag_table_row_idx);
                Integer childRowIdx = (Integer) tag;

                if (child instanceof SelectableRow && childRowIdx != null && childRowIdx.intValue() == rowIdx) {

                    return (SelectableRow) child;
                }
            }
        }

        return null;
    }

    /**
     * Moves the highlight from the old selected row to rowIdx and records rowIdx as selected. With
     * focus false and no cell of the new row focused, the row itself takes focus on the next
     * frame. In detail view it then rebuilds the detail form.
     */
    private void selectRow(int rowIdx, boolean focus) {

        if (rowContainer != null) {

            // Un-highlights the row that was selected before; its view may be absent, e.g. when a
            // search filtered it out.
            if (this.selectedRowIdx != -1) {

                SelectableRow rowView = getRowView(this.selectedRowIdx);

                if (rowView != null) {

                    rowView.applySelection(false);
                }
            }

            SelectableRow theRow = getRowView(rowIdx);

            if (theRow != null) {

                theRow.applySelection(true);

                // The scan runs from the last child down to child 1; child 0 is the focus dummy,
                // and each other child is a cell group whose child 0 is the answer view.
                int n = theRow.getChildCount() - 1;
                boolean itemHasFocus = false;

                for (int i = n; i >= 1 && !itemHasFocus; i--) {

                    itemHasFocus = ((ViewGroup) theRow.getChildAt(i)).getChildAt(0).hasFocus();
                }

                // Focus is requested only when the caller did not ask to keep it and no cell of
                // the row already holds it. Posting lets the row finish layout first.
                if (!focus && !itemHasFocus) {

                    theRow.post(new Runnable() {

                        @Override
                        public void run() {
                            theRow.requestFocus();
                        }
                    });
                }
            }

            // Runs whenever the row container exists, even if the row view was not found.
            setSwitchButtonEnabled(true);
        }

        this.selectedRowIdx = rowIdx;

        if (dataProvider.isDetailView()) {

            refreshSelection();
        }

    }

    /**
     * Rewrites the position tags of every cell group, its children and its parent row after
     * rowGroups has shifted. Example: after removing data row 2, the groups that were row 3 are
     * tagged row 2, so later callbacks address the right provider row.
     */
    private void updateRowTags() {

        int numRows = rowGroups.size();
        int numColumns = dataProvider.getColumnCount();

        for (int rowIdx = 0; rowIdx < numRows; rowIdx++) {

            List<ViewGroup> rowGroup = rowGroups.get(rowIdx);

            for (int colIdx = 0; colIdx < numColumns; colIdx++) {

                // Assumes each row list holds one group per provider column, as buildRows and
                // addTableRow create them.
                ViewGroup cellGroup = rowGroup.get(colIdx);

                KeyHandler.setCellPositionTags(cellGroup, rowIdx, colIdx);

                cellGroup.setTag(R.id.tag_table_row_idx, rowIdx);

                // The parent TableRow gets the same index, which keeps getRowView working without
                // rebuilding the rows.
                ViewParent p = cellGroup.getParent();

                if (p != null && p instanceof ViewGroup) {

                    ((ViewGroup)p).setTag(R.id.tag_table_row_idx, rowIdx);
                }

                for (int i = 0; i < cellGroup.getChildCount(); i++) {

                    View v = cellGroup.getChildAt(i);
                    KeyHandler.setCellPositionTags(v, rowIdx, colIdx);
                    v.setTag(R.id.tag_table_row_idx, rowIdx);
                }
            }
        }
    }

    /**
     * Builds one MultiTextItem per column for the detail form of rowIdx. Each item holds a label,
     * a unit text, a hint and a value view. The items are added to detailLayout in column order
     * and stored in cellWidgets.
     */
    private void createCells(int rowIdx) {

        // Build the detail widgets of the row
        for (int j = 0; j < columnCount; j++) {

            ValueTextView labelView = KeyHandler.createLabelView(getContext(), dataProvider, j);
            ValueTextView unitView = KeyHandler.createSubTextView(getContext(), dataProvider, j);
            ValueTextView hint = KeyHandler.createInfoTextView(getContext(), dataProvider, j, rowIdx);

            // This passes the view three times as a callback, so detail edits come back to the
            // same handlers the table cells use.
            View answerView = KeyHandler.createFormValueView(getContext(), compactLayout, dataProvider, rowIdx, j, viewCreator, eventSinkCopy, this, listener , this , this);

            // The column index is kept under its own tag key, separate from the cell position
            // tags.
            answerView.setTag(R.id.tag_view_index, j);

            String key = KeyHandler.buildCellKey(rowIdx, j);

            // A value waiting in editedValues replaces the provider value, so text the user
            // entered that failed validation survives a rebuild.
            if (answerView instanceof TextView && editedValues.containsKey(key)) {

                ((TextView)answerView).setText(editedValues.get(key));

            } else if (answerView instanceof FormFieldView && editedValues.containsKey(key)) {

                AutoCompleteTextView input = ((FormFieldView)answerView).getStepperEditText();

                if (input != null) {

                    input.setText(editedValues.get(key));
                }
            }

            // Layout settings of the cell item are read from the provider. The reader class name
            // suggests failed lookups yield defaults.
            byte labelAlignment = SafeValueReader.readByteValue(dataProvider, rowIdx, j);
            byte unitAlignment  = SafeValueReader.readSecondByte(dataProvider, rowIdx, j);
            boolean fullWidth = SafeValueReader.readFlag(dataProvider, rowIdx, j);
            int lines = SafeValueReader.readCount(dataProvider, rowIdx, j);
            boolean doubleUnit = SafeValueReader.readEnabled(dataProvider, rowIdx, j);
            int columns = SafeValueReader.readIntValue(dataProvider, rowIdx, j);
            byte labelLoc = SafeValueReader.readStyleByte(dataProvider, rowIdx, j);
            byte labelStyle = SafeValueReader.readThirdByte(dataProvider, rowIdx, j);
            byte type = SafeValueReader.readFlagByte(dataProvider, rowIdx, j);


            MultiTextItem textContainer = new MultiTextItem(getContext(), dataProvider.getQuestionType(), labelAlignment, unitAlignment, fullWidth, lines, doubleUnit, columns,
                    labelLoc, labelView, unitView, answerView, hint, false, labelStyle, type, dataProvider.getPalette(), false);


            // Tags the item with its row and column so findCellWidget, focusCell and the detail
            // callbacks can match it.
            KeyHandler.setCellPositionTags(textContainer, rowIdx, j);
            detailLayout.addView(textContainer);


            Border textContainerMargins = SafeValueReader.readSpan(dataProvider, rowIdx, j);
            Border textContainerPadding = SafeValueReader.readDefaultSpan(dataProvider, rowIdx, j);


            ViewStyleHelper.applyMarginsToViews(textContainerMargins, textContainer);
            ViewStyleHelper.applyPaddingToViews(textContainerPadding, textContainer);

            cellWidgets[j] = textContainer;
        }
    }

    /**
     * Places the search row and the header row. Inside rowContainer, cellRow is added first. In
     * contentLayout both go to the same index, so cellRow, added second, ends above the header
     * row. Non-dialog: label, cellRow, columnHeaderRow. Dialog: toolbar, label, cellRow,
     * columnHeaderRow.
     */
    private void attachHeaderRows() {

        // Both rows may still belong to a parent from an earlier pass, and addView would throw for
        // a view that already has a parent.
        detachFromParent(columnHeaderRow);
        detachFromParent(cellRow);

        if (isDialog && !dataProvider.hasScrollContainer()) {

            rowContainer.addView(cellRow);
            rowContainer.addView(columnHeaderRow);

        } else {

            contentLayout.addView(columnHeaderRow, isDialog ? 2 : 1);
            contentLayout.addView(cellRow, !isDialog? 1 : 2);

        }
    }

    /**
     * Empties each detail item's child groups and then detailLayout itself. The hierarchy is
     * released without a new layout pass.
     */
    private void clearDetailCells() {

        if (detailLayout != null) {

            for (int widgetLayoutIdx = 0; widgetLayoutIdx < detailLayout.getChildCount(); widgetLayoutIdx++) {

                View v = detailLayout.getChildAt(widgetLayoutIdx);

                if (v instanceof MultiTextItem) {

                    for (int sideLabelIdx = 0; sideLabelIdx < ((MultiTextItem) v).getChildCount(); sideLabelIdx++) {

                        ((ViewGroup) ((MultiTextItem) v).getChildAt(sideLabelIdx)).removeAllViewsInLayout();
                    }
                }
            }

            detailLayout.removeAllViewsInLayout();
        }
    }

    /**
     * Each row is emptied before rowContainer, so the cached cell groups in rowGroups lose their
     * parent. addRows can then add them to new TableRows; without this, addView would throw
     * because each view may have only one parent.
     */
    private void clearRows() {

        if (rowContainer == null) {

            return;
        }

        for (int i = 0; i < rowContainer.getChildCount(); i++) {

            if (rowContainer.getChildAt(i) instanceof SelectableRow) {

                SelectableRow row = (SelectableRow) rowContainer.getChildAt(i);
                ((ViewGroup) row).removeAllViewsInLayout();
            }
        }

        rowContainer.removeAllViewsInLayout();
    }

    /**
     * Walks the detail widgets from the last column back. The last editable text input, with cell
     * type 0 to 5, 7 or 21, gets the Done action and this as its editor listener; earlier ones get
     * Next.
     */
    private void setImeActions(MultiTextItem[] items, int rowIdx) {

        if (items == null) {

            return;
        }

        boolean lastAnswerWidgetFound = false;
        for (int colIdx = items.length - 1; colIdx >= 0; colIdx--) {

            if (items[colIdx] != null) {

                try {

                    View answerView = items[colIdx].getValueView();

                    if (answerView != null) {

                        byte cellType = dataProvider.getCellConstraint(rowIdx, colIdx);

                        boolean mandatory = dataProvider.isEditable(rowIdx, colIdx);

                        // Example: for the types [2, 9, 21] from first to last column, the type-21
                        // widget is reached first and gets Done, the type-2 widget gets Next, and
                        // the type-9 widget keeps its action.
                        boolean inputField = (cellType >= (byte)0 && cellType <= 5) || cellType == 21 || cellType == 7;

                        if (mandatory && inputField) {

                            if (mandatory) {

                                // For a stepper field the action goes on its inner input, the view
                                // that actually shows the keyboard.
                                if (answerView instanceof FormFieldView) {
                                    answerView = ((FormFieldView) answerView).getStepperEditText();
                                }

                                if (answerView != null && answerView instanceof EditText && answerView.isFocusable()) {
                                    if (!lastAnswerWidgetFound) {
                                        ((EditText) answerView).setOnEditorActionListener(this);
                                        ViewStyleHelper.setImeAction((EditText) answerView, EditorInfo.IME_ACTION_DONE);
                                        lastAnswerWidgetFound = true;

                                    } else {

                                        ViewStyleHelper.setImeAction((EditText) answerView, EditorInfo.IME_ACTION_NEXT);
                                    }
                                }
                            }
                        }
                    }

                } catch (PositionException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Walks the data rows from the bottom up and the cells of each row from right to left. The
     * first focusable TableEditText or stepper input met, i.e. the last one on screen, gets Done;
     * every other one gets Next. All of them report to onEditorAction.
     */
    private void setLastRowImeActions() {

        int childCount = rowContainer.getChildCount();

        boolean actionDone = false;

        // The loop stops at firstRowChildIdx so the header rows inside rowContainer are not
        // treated as data rows.
        for (int rowIdx = childCount - 1; rowIdx >= firstRowChildIdx; rowIdx--) {

            if (rowContainer.getChildAt(rowIdx) instanceof SelectableRow) {

                SelectableRow row = (SelectableRow) rowContainer.getChildAt(rowIdx);

                int columnCount = row.getChildCount();

                // Stops before child 0, the focus dummy, which is not a cell group.
                for (int i = columnCount - 1; i >= 1; i--) {

                    ViewGroup cellContainer = (ViewGroup) row.getChildAt(i);

                    View answerView = cellContainer.getChildAt(0);

                    if (answerView instanceof TableEditText) {

                        TableEditText editText = (TableEditText) answerView;

                        boolean focusable = editText.isFocusable();

                        if (focusable && !actionDone) {

                            ViewStyleHelper.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
                            actionDone = true;

                        } else {

                            ViewStyleHelper.setImeAction(editText, EditorInfo.IME_ACTION_NEXT);
                        }

                        editText.setOnEditorActionListener(this);

                    } else if (answerView instanceof FormFieldView) {

                        FormFieldView stepper = (FormFieldView) answerView;

                        if (stepper.getStepperEditText() != null) {

                            AutoCompleteTextView input = stepper.getStepperEditText();

                            boolean focusable = input.isFocusable();

                            if (focusable && !actionDone) {

                                ViewStyleHelper.setImeAction(input, EditorInfo.IME_ACTION_DONE);
                                actionDone = true;

                            } else {

                                ViewStyleHelper.setImeAction(input, EditorInfo.IME_ACTION_NEXT);
                            }

                            input.setOnEditorActionListener(this);
                        }
                    }

                }
            }
        }
    }

    /**
     * Each cell group is a vertical LinearLayout with the answer view as child 0 and the hint
     * label as child 1. Other methods read getChildAt(0) as the answer view and require both
     * children in removeTableRow.
     */
    private ViewGroup createCell(int rowIdx, int colIdx, int [] widths) {

        // The factory chooses the view type for the cell; editedValues is passed along with it.
        View answerView = KeyHandler.createTableValueView(getContext(), compactLayout, dataProvider, rowIdx, colIdx, viewCreator, eventSinkCopy, editedValues, this, listener, UiDimens.rowMinHeight);

        KeyHandler.setCellPositionTags(answerView, rowIdx, colIdx);

        // Long presses on a cell end in onLongClick, which toggles the row selection.
        answerView.setOnLongClickListener(this);

        // Each known type reports a selection to this view. In read-only mode the value-change
        // listener is left out, so edits are not reported.
        if (answerView instanceof TableEditText) {

            if (!readOnly) {
                ((TableEditText) answerView).setValueChangeListener(this);
            }

            ((TableEditText) answerView).setTableFieldSelectListener(this);

        } else if (answerView instanceof TableFieldButton) {

            if (!readOnly) {
                ((TableFieldButton) answerView).setValueChangeListener(this);
            }

            ((TableFieldButton) answerView).setTableFieldSelectListener(this);


        } else if (answerView instanceof TableFieldText) {

            if (!readOnly) {
                ((TableFieldText) answerView).setValueChangeListener(this);
            }

            ((TableFieldText) answerView).setTableFieldSelectListener(this);

        } else if (answerView instanceof TableFieldCheckBox) {

            if (!readOnly) {
                ((TableFieldCheckBox) answerView).setValueChangeListener(this);
            }

            ((TableFieldCheckBox) answerView).setTableFieldSelectListener(this);

        } else if (answerView instanceof TableFieldDate) {

            if (!readOnly) {
                ((TableFieldDate) answerView).setValueChangeListener(this);
            }

            ((TableFieldDate) answerView).setTableFieldSelectListener(this);

        } else if (answerView instanceof TableFieldDropdown) {

            if (!readOnly) {
                ((TableFieldDropdown) answerView).setValueChangeListener(this);
            }

            ((TableFieldDropdown) answerView).setTableFieldSelectListener(this);

        } else if (answerView instanceof FormFieldView) {

            if (!readOnly) {
                ((FormFieldView) answerView).setValueChangeListener(this);
            }

            FormFieldView stepper = (FormFieldView) answerView;
            stepper.setOnLongClickListener(this);
            stepper.setInputErrorCallback(this);

        } else if (answerView instanceof TableFieldLabel) {

            TableFieldLabel label = (TableFieldLabel)answerView;
            label.setTableFieldSelectListener(this);
            label.setOnLongClickListener(this);
            if (!readOnly) {
                label.setValueChangeListener(this);
            }

        } else {

            // Any other type reports plain clicks through onClick.
            answerView.setOnClickListener(this);
        }



        TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, widths[colIdx]);
        cellLayoutParams.leftMargin = UiDimens.cellMargin;
        cellLayoutParams.topMargin = UiDimens.cellMargin;
        cellLayoutParams.rightMargin = UiDimens.cellMargin;
        cellLayoutParams.bottomMargin = UiDimens.cellMargin;

        // Defaults used when the provider throws: gravity 1 (top), constraint 0, not editable.
        byte gravity = 1;
        byte cellConstraint = 0;
        boolean cellMandatory = false;

        try {

            gravity = dataProvider.getCellGravity(rowIdx, colIdx);
            cellConstraint = dataProvider.getCellConstraint(rowIdx, colIdx);
            cellMandatory = dataProvider.isEditable(rowIdx, colIdx);


        } catch (PositionException e) {

            // nothing to do
        }

        // The constraint is kept on the view, and tag_editfield_readonly is set to the inverse of
        // isEditable().
        answerView.setTag(R.id.tag_constraint, cellConstraint);
        answerView.setTag(R.id.tag_editfield_readonly, !cellMandatory);

        LinearLayout ll = new LinearLayout(getContext());
        KeyHandler.setCellPositionTags(ll, rowIdx, colIdx);

        // Gravity byte 2 aligns the cell to the bottom, 1 to the top, 0 centers it vertically; any
        // other value leaves the defaults.
        switch (gravity) {

            case 2: {

                cellLayoutParams.gravity = Gravity.BOTTOM;
                ll.setGravity(Gravity.BOTTOM);

                break;
            }

            case 1: {

                cellLayoutParams.gravity = Gravity.TOP;
                ll.setGravity(Gravity.TOP);

                break;
            }

            case 0: {

                cellLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                ll.setGravity(Gravity.CENTER_VERTICAL);

                break;
            }
        }

        ll.setOrientation(LinearLayout.VERTICAL);

        ll.setLayoutParams(cellLayoutParams);
        // The group carries the row index because onFocusChanged reads that tag from the view it
        // is given.
        ll.setTag(R.id.tag_table_row_idx, new Integer(rowIdx));
        ll.addView(answerView);

        TableFieldLabel hintView = KeyHandler.createInfoTextCell(getContext(), dataProvider, rowIdx, colIdx, cellConstraint, null, null, null);
        hintView.setTableFieldSelectListener(this);
        KeyHandler.setCellPositionTags(hintView, rowIdx, colIdx);
        ll.addView(hintView);

        // For label-type constraints the hint also reports value changes.
        if (ByteCodeRules.isLabelType(cellConstraint)) {
            hintView.setValueChangeListener(this);
        }

        // Lets KeyHandler balance the heights of the answer and hint views inside the group.
        KeyHandler.adjustCellHeights(ll, answerView, hintView);

        return ll;
    }

    /**
     * Rebuilds the detail form for rowIdx: it clears detailLayout and adds the navigation bar,
     * then one item per column, then the IME actions. setImeActions reads cellWidgets, so
     * createCells must run before it.
     */
    private void rebuildSelectedRow(int rowIdx) {

        if (detailLayout != null) {
            detailLayout.removeAllViewsInLayout();
        }

        rowNavLayout = getRowNavigation();

        detailLayout.addView(rowNavLayout);

        updateRowButtons();

        createCells(rowIdx);

        setImeActions(cellWidgets, rowIdx);
    }

    /**
     * Reads the current filter of every column's search field into an array indexed by column;
     * columns without a search field stay null. With resetSearchValue true each field is cleared
     * first, so every returned value is the cleared one.
     */
    private String[] collectSearchValues(boolean resetSearchValue) {

        String[] searchValues = new String[columnCount];

        for (int columnIdx = 0; columnIdx < columnCount; columnIdx++) {

            if (cellViews[columnIdx] != null) {

                if (cellViews[columnIdx] instanceof DialogAnswerField) {

                    SelectEditText fdv = (SelectEditText) cellViews[columnIdx];

                    if (resetSearchValue) {

                        fdv.resetSelection();
                    }

                    int index = fdv.getSelectedAnswerItemIndex();
                    boolean singleSelect = fdv.isIconsEnabled();

                    // For this kind of field the selected index maps to fixed codes: 0 means no
                    // filter, 1 means unselected, 2 means "X". Any other index leaves the entry
                    // null.
                    if (singleSelect) {
                        switch (index) {
                            case 0:
                                searchValues[columnIdx] = "CODE_CHKBOX_NOFILTER";
                                break;
                            case 1:
                                searchValues[columnIdx] = "CODE_CHKBOX_UNSELECTED";
                                break;
                            case 2:
                                searchValues[columnIdx] = "X";
                                break;
                        }
                    } else {

                        // A negative index means nothing is picked and the column has no filter.
                        if (index >= 0) {

                            ChoiceOption[] answerList = dataProvider.getSearchChoices(columnIdx);
                            searchValues[columnIdx] = answerList[index].getValue();

                        } else {

                            searchValues[columnIdx] = null;
                        }
                    }

                } else if (cellViews[columnIdx] instanceof SearchEditText) {

                    if (resetSearchValue) {

                        ((SearchEditText) cellViews[columnIdx]).clearText();
                    }

                    searchValues[columnIdx] = ((SearchEditText) cellViews[columnIdx]).getSearchValue();

                } else if (cellViews[columnIdx] instanceof SearchDateEditText) {

                    if (resetSearchValue) {

                        ((SearchDateEditText) cellViews[columnIdx]).clearText();
                    }

                    searchValues[columnIdx] = ((DateEditText) cellViews[columnIdx]).getDateAsString();
                }
            }
        }

        for (int i = 0; i < searchValues.length; i++) {
            new StringBuilder().append("searchColumnValue[").append(i).append("]=").append(searchValues[i]);
        }

        return searchValues;
    }

    /**
     * Finds the detail item tagged with rowIdx and colIdx, or returns null. Every slot of
     * cellWidgets is read.
     */
    private MultiTextItem findCellWidget(int rowIdx, int colIdx) {

        int n = cellWidgets.length;

        for (int i = 0; i < n; i++) {

            MultiTextItem widget = cellWidgets[i];
            Object tag = widget.getTag();

            if (tag != null && tag instanceof CellCoordinates) {

                CellCoordinates coords = (CellCoordinates)tag;
                int cellRowIdx = coords.getRow();
                int cellColIdx = coords.getColumn();

                if (cellRowIdx == rowIdx && cellColIdx == colIdx) {

                    return widget;
                }
            }
        }

        return null;
    }

    /**
     * Builds the previous/next bar on first use and wires its buttons and texts to this view's
     * click handlers. Later calls only detach the cached bar from its old parent so it can be
     * added again.
     */
    private LinearLayout getRowNavigation() {

        if (rowNavLayout == null) {

            rowNavLayout = ViewFactory.createTableFormNavigationLayout();
            Color2 rowNavLabelTextColor = dataProvider.getRowNavigationStyle();
            prevRowText = (TextView) rowNavLayout.findViewById(R.id.TablePrevRowText);
            ViewStyleHelper.applyTextStyleDefault(prevRowText, rowNavLabelTextColor);
            prevRowText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            prevRowText.setText(resources.strip("command-previous-row"));
            // Two lines with an ellipsis at the end keep long localized captions from widening the
            // bar.
            prevRowText.setLines(2);
            prevRowText.setEllipsize(TextUtils.TruncateAt.END);
            prevRowText.setOnClickListener(this);

            nextRowText = (TextView) rowNavLayout.findViewById(R.id.TableNextRowText);
            ViewStyleHelper.applyTextStyleDefault(nextRowText, rowNavLabelTextColor);
            nextRowText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            nextRowText.setText(resources.strip("command-next-row"));
            nextRowText.setLines(2);
            nextRowText.setEllipsize(TextUtils.TruncateAt.END);
            nextRowText.setOnClickListener(this);

            prevRowButton = (IconButton) rowNavLayout.findViewById(R.id.TablePrevRowImageButton);
            // The content descriptions give the two buttons fixed identifiers.
            prevRowButton.setContentDescription("TS_PREVIOUS");

            prevRowButton.setIcons((Bitmap)fieldConfig.getPreviousIcon(false), (Bitmap)fieldConfig.getPreviousIcon(true));
            prevRowButton.setOnIconButtonClickListener(this);

            nextRowButton = (IconButton) rowNavLayout.findViewById(R.id.TableNextRowImageButton);
            nextRowButton.setContentDescription("TS_NEXT");
            nextRowButton.setIcons((Bitmap)fieldConfig.getNextIcon(false), (Bitmap)fieldConfig.getNextIcon(true));
            nextRowButton.setOnIconButtonClickListener(this);

        } else {

            if (rowNavLayout.getParent() != null) {
                ((ViewGroup) rowNavLayout.getParent()).removeView(rowNavLayout);
            }
        }

        return rowNavLayout;
    }

    /**
     * Returns the search field for a search column, or an empty LinearLayout placeholder
     * otherwise. Each filter type reports value changes and search-field focus back to this view.
     * With accessibility on, the field is described as the localized "search by" text followed by
     * the column title.
     */
    private View createHeaderCell(int colIdx, Color2 labelColor, byte columnAlignment, byte cellType, ChoiceOption[] choices, byte searchType) throws PositionException {

        View result = null;

        boolean isSearchColumn = dataProvider.isSearchColumn(colIdx);

        if (isSearchColumn) {

            result = KeyHandler.createFilterView(getContext(), dataProvider.getColumnTitle(colIdx), dataProvider.getHeaderStyle(), dataProvider.getHeaderItemStyle(colIdx),
                    dataProvider.getItemTree().getLabels()[colIdx], labelColor, columnAlignment, cellType, choices, viewCreator, eventSinkCopy,
                    dataProvider.getSearchFormat(colIdx), dataProvider.getSearchHint(colIdx), palette, styles, dataProvider);

            if (result instanceof SearchEditText) {

                SearchEditText picker = (SearchEditText)result;
                picker.setValueChangeListener(this);
                picker.setSearchFieldFocusListener(this);

            } else if (result instanceof DropDownEditText) {

                DropDownEditText input = (DropDownEditText)result;
                input.setValueChangeListener(this);
                input.setSearchFieldFocusListener(this);

            } else if(result instanceof SelectEditText) {

                SelectEditText fdv =  (SelectEditText)result;
                fdv.setValueChangeListener(this);
                fdv.setSearchFieldFocusListener(this);

            } else if (result instanceof SearchDateEditText) {

                SearchDateEditText input = (SearchDateEditText) result;
                input.setValueChangeListener(this);
                input.setSearchFieldFocusListener(this);
            }

            // Accessibility: "search by" plus the column name
            if (AccessibilityHelper.isAccessibilityEnabled()) {
                String searchBy = ZenlaroClientProxy.getInstance().getLocalizer().strip("table-searchby");
                AccessibilityHelper.setDescription(result, searchBy + " " + dataProvider.getColumnTitle(colIdx), false, false);
            }

        } else {

            result = new LinearLayout(getContext());
        }

        return result;
    }

    /**
     * Example: in read-only mode onFocusChanged passes focus false, so focusing the row that is
     * already selected deselects it through onRowDelete. Every other call, and any other row, goes
     * to onRowLongPressed, which selects it.
     */
    private void onRowSelectionChange(int rowIdx, boolean focus) {
        new StringBuilder().append("_handleRowSelectionChange - newRowSelectionIdx: ").append(rowIdx);

        if (dataProvider.getSelectedRowIndex() == rowIdx && !focus) {

            onRowDelete(rowIdx);

        } else {

            this.onRowLongPressed(rowIdx);
        }
    }

    /**
     * With rebuild false it creates one cell group per row and column and appends it to rowGroups.
     * With rebuild true it keeps the groups and only reapplies the layout weights from
     * columnWidths, the margins and the gravity. The false case must run only once, since it
     * appends to rowGroups.
     */
    private void buildRows(boolean rebuild) {
        new StringBuilder().append("NumRows: ").append(dataProvider.getRowCount());
        new StringBuilder().append("count from dataprovider: ").append(dataProvider.getItemTree().getCount());

        for (int rowIdx = 0; rowIdx < dataProvider.getRowCount(); rowIdx++) {

            if (!rebuild) {

                List<ViewGroup> cellGroups = new ArrayList<>();
                rowGroups.add(cellGroups);

                for (int colIdx = 0; colIdx < columnCount; colIdx++) {

                    ViewGroup cellGroup = createCell(rowIdx, colIdx, columnWidths);
                    cellGroups.add(cellGroup);
                }

            } else {

                List<ViewGroup> cellGroups = rowGroups.get(rowIdx);

                for (int colIdx = 0; colIdx < columnCount; colIdx++) {

                    // The weight comes from the current columnWidths, so a size change in
                    // applyState resizes the cached cells.
                    TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, columnWidths[colIdx]);
                    cellLayoutParams.leftMargin = UiDimens.cellMargin;
                    cellLayoutParams.topMargin = UiDimens.cellMargin;
                    cellLayoutParams.rightMargin = UiDimens.cellMargin;
                    cellLayoutParams.bottomMargin = UiDimens.cellMargin;

                    ViewGroup cellGroup = cellGroups.get(colIdx);

                    if (cellGroup != null) {

                        byte gravity = 1;
                        byte cellConstraint = 0;
                        boolean cellMandatory = false;

                        try {

                            gravity = dataProvider.getCellGravity(rowIdx, colIdx);
                            cellConstraint = dataProvider.getCellConstraint(rowIdx, colIdx);
                            cellMandatory = dataProvider.isEditable(rowIdx, colIdx);
                        } catch (PositionException e) {
                            // nothing to do
                        }

                        switch (gravity) {

                            case 2: {

                                cellLayoutParams.gravity = Gravity.BOTTOM;
                                ((LinearLayout) cellGroup).setGravity(Gravity.BOTTOM);

                                break;
                            }

                            case 1: {

                                cellLayoutParams.gravity = Gravity.TOP;
                                ((LinearLayout) cellGroup).setGravity(Gravity.TOP);

                                break;
                            }

                            case 0: {

                                cellLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                                ((LinearLayout) cellGroup).setGravity(Gravity.CENTER_VERTICAL);

                                break;
                            }
                        }

                        cellGroup.setLayoutParams(cellLayoutParams);
                    }
                }
            }
        }

        rowsBuilt = true;
    }

    @Override
    public void onSelectionChanged(int colIdx, boolean asc) {
        System.out.println("onSortEvt: colIdx=" + colIdx);
        KeyboardHelper.hideCurrentKeyboard();
        this.onRowSelected(colIdx);
    }

    @Override
    public void onFocusChanged(View view, boolean hasFocus) {

        if (view == null || editMode) {

            return;
        }

        int lastRowSelectionIdx = dataProvider.getSelectedRowIndex();

        if (lastRowSelectionIdx != -1) {

            SelectableRow rowView = findRowView(lastRowSelectionIdx);

            if (rowView != null) {

                rowView.applySelection(false);
            }
        }

        Object tag = view.getTag(R.id.tag_table_row_idx);
        Integer rowIdx = (Integer) tag;

        // Views outside any data row, such as the search fields, stop here with no change in
        // selection.
        SelectableRow row = findRowOf(view);

        if (row == null) {

            return;
        }

        // In read-only mode only rows with an answer key other than -1 can be selected.
        if (readOnly) {

            int assignedDataKey = dataProvider.getRowAnswerKey(rowIdx.intValue());

            if (assignedDataKey != -1) {

                row.applySelection(true);
                onRowSelectionChange(rowIdx, false);
            }

        } else {

            // handle newly focused Item
            EditText field = findEditTextOf(view);

            // When the view is neither a focused EditText nor a stepper with editable input, focus
            // goes to the row's dummy at child 0. The dummy's listener then runs onItemClicked.
            if ((!(view instanceof EditText) || !view.isFocused()) && field == null) {

                row.getChildAt(0).requestFocus();
            }

            row.applySelection(true);
            onRowSelectionChange(rowIdx, true);
        }
    }

    @Override
    public void applyUpdates() {

        // Cleared before addRows, so the rebuilt selected row may take focus again.
        focusPending = false;

        new StringBuilder().append("new numRows ").append(dataProvider.getRowCount());
        new StringBuilder().append("new count ").append(dataProvider.getItemTree().getCount());

        if (removedRowCount > 0 || addedRowCount > 0) {

            clearRows();

            // If the number of rows has changed then rebuild the rows
            addRows();
        }

        if (!editMode) {

            setLastRowImeActions();

            if (this.columnHeaderRow != null) {

                // The header row needs both the provider flag and the options choice.
                this.columnHeaderRow.setVisibility(dataProvider.isHeaderRowVisible() && rowVisibility.getShowColumnHeaders() ? View.VISIBLE : View.GONE);
            }
        }

        if (editMode) {
            updateRowButtons();
        }

        // Setting the counter back to zero lets any thread waiting in onValuesChanged send its
        // request.
        pendingRequests = 0;
    }

    @Override
    public void onRowDelete(int rowIdx) {

        this.selectedRowIdx = -1;

        new StringBuilder().append("onRowDeSelected (rowIdx=").append(rowIdx).append(")");

        boolean wantTextEdit = dataProvider.hasRowSelectionEvent(rowIdx);

        if (wantTextEdit) {

            String value = "";
            final AnswerRecord answer = new AnswerRecord(dataProvider.getRowAnswerKey(rowIdx), dataProvider.getRowClientKey(rowIdx), value);
            eventSink.onAction(createEvent(dataProvider.getRowEventType(rowIdx), answer));

        } else {

            setSwitchButtonEnabled(false);
            dataProvider.deselectRow(rowIdx);
        }
    }

    @Override
    public void onValueChanged(int colIdx, String value) {

        if (!editMode) {

            return;
        }

        int rowIdx = this.selectedRowIdx;
        MultiTextItem widget = cellWidgets[colIdx];

        try {

            widget.setValueInfoStyled(value, Color2.OPAQUE_DEFAULT, dataProvider.getValueInfoStyle(rowIdx, colIdx), false);

        } catch (PositionException e) {

            // nothing to do
        }
    }

    @Override
    public void beginUpdates() {
        addedRowCount = 0;
        removedRowCount = 0;
    }

    @Override
    public void onCellEdited(int rowIdx, int colIdx) {

        try {

            FocusChangeData focusChangeEvent = new FocusChangeData(dataProvider.getScreenId(), dataProvider.getAnswerKey(rowIdx, colIdx), dataProvider.getClientKey(rowIdx, colIdx));

            eventSink.onSubmit(focusChangeEvent);

        } catch (Exception e) {

            // nothing to do
        }
    }

    @Override
    public void onValuesChanged(String [] sound) {
        final TextValueData event = new TextValueData(dataProvider.getScreenId(), sound);

        new Thread() {
            @Override
            public void run() {
                while (pendingRequests != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }

                ZenlaroClientProxy.getInstance().getActivity().runOnUiThread(new Runnable() {

                    public void run() {

                        focusPending = true;

                        eventSink.onRequest(event);
                    }

                });
            }
        }.start();
    }

    @Override
    public void scrollToRow(final int rowIdx, int colIdx) {

        this.anchorRowIdx = rowIdx;

        post(new Runnable() {

            @Override
            public void run() {
                anchorRowIdx = -1;
            }
        });
    }

    @Override
    public void showTableView() {

        // editMode is cleared only on the next frame, so callbacks raised while the views switch
        // still run their detail-mode branches.
        post(new Runnable() {

            @Override
            public void run() {
                editMode = false;
            }
        });

        switchViewBar.setSwitchViewIcons((Bitmap)fieldConfig.getEditIcon(false), (Bitmap)fieldConfig.getEditIcon(true));

        setSwitchButtonEnabled(dataProvider.getSelectedRowIndex() > -1);

        if (hasSearchPanel) {
            actionBar.setActionButtonVisible(true, settingsLabel);
        }

        clearDetailCells();
        detailLayout.setVisibility(View.GONE);
        rowContainer.setVisibility(View.VISIBLE);
        columnHeaderRow.setVisibility(rowVisibility.getShowColumnHeaders() ? View.VISIBLE : View.GONE);
        cellRow.setVisibility(rowVisibility.getShowSearchFields() ? View.VISIBLE : View.GONE);
        setLastRowImeActions();
        refreshSelection();
    }

    @Override
    public void onValueSelected(int colIdx) {

        if (!editMode) {

            return;
        }

        int rowIdx = this.selectedRowIdx;
        MultiTextItem widget = cellWidgets[colIdx];

        try {

            widget.setValueInfo(dataProvider.getValueInfo(rowIdx, colIdx),
                    dataProvider.getValueInfoStyle(rowIdx, colIdx), false);
            widget.invalidate();

        } catch (PositionException e) {

            // nothing to do
        }
    }

    @Override
    public void onItemClicked(int rowIdx) {
        new StringBuilder().append("onSelectRowByTableRow - rowIdx: ").append(rowIdx);

        int editRowIdx = dataProvider.getSelectedRowIndex();

        if (editRowIdx != -1) {

            SelectableRow rowView = getRowView(editRowIdx);

            if (rowView != null) {

                rowView.applySelection(false);
            }
        }

        SelectableRow rowView = getRowView(rowIdx);

        if (rowView == null) {

            return;
        }

        rowView.applySelection(true);

        this.onRowSelectionChange(rowIdx, true);
    }

    @Override
    public void updateSwitchButton() {

        int rowIdx = dataProvider.getSelectedRowIndex();

        boolean selectionExists = false;

        if (rowIdx != -1) {

            int rowCount = dataProvider.getItemTree().getCount();

            if (rowCount > 0) {

                for (int i=0; i<rowCount; i++) {

                    if (rowIdx == dataProvider.getItemTree().getId(i)) {

                        selectionExists = true;
                        break;
                    }
                }

            }
        }

        setSwitchButtonEnabled(selectionExists);

        clearRows();
        addRows();
    }

    @Override
    public void onScreenHidden() {

        if (rowContainer != null) {

            ViewUtils.removeOnGlobalLayoutListener(rowContainer.getViewTreeObserver(), this);
        }

        post(new Runnable() {

            @Override
            public void run() {

                if (detailDialog != null && detailDialog.isShowing()) {

                    detailDialog.dismiss();
                }

                if (rowContainer != null) {

                    rowContainer = null;
                }
            }
        });
    }

    @Override
    public void onRowSelected(int positionClicked) {
        SortRequest evt = new SortRequest(dataProvider.getScreenId(), positionClicked);

        eventSink.onStateChanged(evt);
    }

    @Override
    public void onCellValueChanged(int rowIdx, int colIdx, String value) {
        try {
            new StringBuilder().append("onScreenValueChange: rowIdx=").append(rowIdx).append(" colIdx=").append(colIdx)
                    .append(" value=").append(value);
            byte cellType = dataProvider.getCellConstraint(rowIdx, colIdx);

            boolean valid = validateCell(rowIdx, colIdx, value);

            if (!valid) {

                return;
            }

            short entityKey = dataProvider.getAnswerKey(rowIdx, colIdx);
            String fieldID = dataProvider.getClientKey(rowIdx, colIdx);
            byte sla = dataProvider.getEventType(rowIdx, colIdx);

            if (cellType == 6) {

                value = dataProvider.convertValue(rowIdx, colIdx, value);
            }

            editedValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));
            new StringBuilder().append("fire ScreenValueChange: rowIdx=").append(rowIdx).append(" colIdx=").append(colIdx)
                    .append(" value=").append(value);
            final AnswerRecord answer = new AnswerRecord(entityKey, fieldID, value);
            eventSink.onAction(createEvent(sla, answer));

        } catch (PositionException e) {

            // nothing to do
        }
    }

    /**
     * The last focusable cell of a row hands on to the next field, as IME NEXT does.
     */
    @Override
    public void onRowEnd(View v) {
        // Moves on the same way as IME Next does, through onViewRemoved.
        onViewRemoved(v);
    }

    /**
     * A cell whose text passes validation has nothing left for isReady to re-check.
     */
    @Override
    public void onFieldValid(View v, String value) {
        Object tag = v.getTag();
        if (tag instanceof CellCoordinates) {
            editedValues.remove(KeyHandler.buildCellKey(((CellCoordinates) tag).getRow(), ((CellCoordinates) tag).getColumn()));
        }
    }

    /**
     * A cell whose text fails validation is recorded, as validateCell does, so isReady re-checks it.
     */
    @Override
    public void onFieldInvalid(View v, String value) {
        Object tag = v.getTag();
        if (tag instanceof CellCoordinates) {
            editedValues.put(KeyHandler.buildCellKey(((CellCoordinates) tag).getRow(), ((CellCoordinates) tag).getColumn()), value);
        }
    }

    @Override
    public void showTooltip(View v, String value) {

        Object tag = v.getTag();

        if (tag != null && tag instanceof CellCoordinates) {

            int rowIdx = ((CellCoordinates)tag).getRow();
            int colIdx = ((CellCoordinates)tag).getColumn();

            editedValues.put(KeyHandler.buildCellKey(rowIdx, colIdx), value);
        }
    }

    @Override
    public void onRowLongPressed(int rowIdx) {

        new StringBuilder().append("onRowSelected (rowIdx=").append(rowIdx).append(")");
        new StringBuilder().append("onRowSelected (rowIdx=").append(rowIdx).append(")");
        new StringBuilder().append("onRowSelected (rowSelectionAnswerKey=").append(dataProvider.getRowAnswerKey(rowIdx)).append(")");
        new StringBuilder().append("onRowSelected (rowSelectionClientKey=").append(dataProvider.getRowClientKey(rowIdx)).append(")");

        if (dataProvider.getRowCount() == 0 || this.selectedRowIdx == rowIdx) {

            return;
        }

        final AnswerRecord answer;

        if (readOnly) {

            // In read-only mode the selection is recorded locally before the result is sent.
            this.selectedRowIdx = rowIdx;

            if (dataProvider.getRowAnswerKey(rowIdx) != -1) {

                answer = new AnswerRecord(dataProvider.getRowAnswerKey(rowIdx), dataProvider.getRowClientKey(rowIdx), "X");
                eventSink.onResult(answer, dataProvider.getScreenId());
            }

        } else {

            boolean sendAnswer = true;

            boolean wantTextEdit = dataProvider.hasRowSelectionEvent(rowIdx);

            if (wantTextEdit) {

                String value = "X";
                answer = new AnswerRecord(dataProvider.getRowAnswerKey(rowIdx), dataProvider.getRowClientKey(rowIdx), value);
                eventSink.onAction(createEvent(dataProvider.getRowEventType(rowIdx), answer));
                sendAnswer = false;

            } else {

                this.setSwitchButtonEnabled(true);
                dataProvider.selectRow(rowIdx);
            }

            // The highlight moves here only when a row was already selected locally. selectRow is
            // called with focus true, so it does not take focus away from the cell.
            if (sendAnswer || editMode) {

                if (this.selectedRowIdx != -1) {

                    SelectableRow oldRow = getRowView(this.selectedRowIdx);

                    if (oldRow != null) {

                        oldRow.applySelection(false);
                    }

                    SelectableRow newRow = getRowView(rowIdx);

                    if (newRow != null) {

                        newRow.applySelection(true);
                    }

                    this.selectRow(rowIdx, true);

                }
            }

            // Set last in all non-read-only cases, after selectRow and the provider have been
            // updated.
            this.selectedRowIdx = rowIdx;
        }
    }

    @Override
    public void showDetailDialog(View view, String value) {
        Object tag = view.getTag();

        if (tag != null && tag instanceof CellCoordinates) {

            new StringBuilder().append("onValidEntry view=").append(view);
            final int rowIdx = ((CellCoordinates)tag).getRow();
            final int colIdx = ((CellCoordinates)tag).getColumn();
            editedValues.put(KeyHandler.buildCellKey(rowIdx, colIdx), value);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        int action = event.getAction();

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            if (action == KeyEvent.ACTION_DOWN) {

                View view = ZenlaroClientProxy.getInstance().getActivity().getCurrentFocus();

                if (view instanceof EditText) {

                    this.onViewSelected(view);
                }
            }

            return true;

        } else {

            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Removes a data row. removedRowCount makes applyUpdates rebuild all rows. The answer and hint
     * views are flagged so that late value callbacks for them are dropped in onItemSelected. The
     * row list is then renumbered.
     */
    @Override
    public void removeTableRow(int rowIdx) {

        new StringBuilder().append("removeTableRow(rowIdx=").append(rowIdx);

        removedRowCount++;

        if (selectedRowIdx == rowIdx) {

            selectedRowIdx = -1;
            setSwitchButtonEnabled(false);
        }

        TableRow row = this.getRowView(rowIdx);

        if (row != null) {

            // Starts at child 1 to skip the focus dummy; each later child is a cell group with its
            // answer view and hint.
            for (int colIdx=1; colIdx< row.getChildCount(); colIdx++) {

                View child = row.getChildAt(colIdx);

                if (child != null && child instanceof ViewGroup) {

                    ViewGroup container = (ViewGroup) child;

                    if (container.getChildCount() > 1) {

                        View field1 = container.getChildAt(0);
                        View field2 = container.getChildAt(1);

                        // These flags make onItemSelected drop value callbacks that the detached
                        // views still send.
                        field1.setTag(R.id.tag_view_removed, Boolean.TRUE);
                        field2.setTag(R.id.tag_view_removed, Boolean.TRUE);
                    }
                }
            }

            rowContainer.removeView(row);
        }

        // Removing by index shifts every later row group down by one. updateRowTags then makes the
        // tags match again.
        this.rowGroups.remove(rowIdx);

        this.updateRowTags();
    }

    /**
     * Moves the highlight from the provider's selected row to the clicked row view and runs the
     * selection logic with focus true. rowSelectionClientKey is the row index that onClick read
     * from the row's tag.
     */
    public void onRowSelectedByView(View v, int rowSelectionClientKey) {
        new StringBuilder().append("onSelectRowByTableRow2 - rowIdx: ").append(rowSelectionClientKey);

        int editRowIdx = dataProvider.getSelectedRowIndex();

        if (editRowIdx != -1) {

            SelectableRow rowView = getRowView(editRowIdx);

            if (rowView != null) {

                rowView.applySelection(false);
            }
        }

        if(v == null) {

            return;
        }

        if (v instanceof SelectableRow) {

            ((SelectableRow) v).applySelection(true);
        }

        this.onRowSelectionChange(rowSelectionClientKey, true);
    }

    @Override
    public boolean canNavigate(boolean isNavigationEvent) {
        return isReady();
    }

    public void setSwitchButtonEnabled(boolean enabled) {
        // The button is shown only if switching views is enabled, the caller asks for it and the
        // view is not read-only.
        boolean showSwitch = searchEnabled && enabled && !readOnly;
        switchViewBar.setSwitchViewButtonEnabled(showSwitch);
    }

    @Override
    public void focusSearchField(int focusColIdx) {

        new StringBuilder().append("focusSearchField colIdx=").append(focusColIdx);
    }

    @Override
    public Object getEventData() {

        if (readOnly) {
            return null;
        }
        View current = null;

        if (dataProvider.isDetailView()) {

            for (int i = 0; i < columnCount; i++) {
                MultiTextItem container = cellWidgets[i];

                if (container != null) {

                    View view = container.getValueView();

                    // There is no break here, so if several widgets report focus the last one
                    // wins.
                    if (view != null && view instanceof TextItemEditText) {

                        if (view.isFocused()) {

                            current = view;
                        }
                    }
                }
            }

        } else {

            for (int rowIdx = 0, numRows = rowGroups.size(), numCols = dataProvider.getColumnCount(); rowIdx < numRows; rowIdx++) {

                List<ViewGroup> cells = rowGroups.get(rowIdx);

                for (int colIdx = 0; colIdx < numCols; colIdx++) {

                    ViewGroup cell = cells.get(colIdx);

                    if (cell.getChildCount() > 0) {

                        View v = cell.getChildAt(0);

                        if (v != null && v instanceof TableEditText) {

                            if (v.isFocused()) {

                                current = v;
                                // This break leaves only the column loop; the row loop goes on.
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (current == null) {
            return null;
        }

        try {
            Object tag = current.getTag();

            if (tag != null && tag instanceof CellCoordinates) {

                CellCoordinates cc = (CellCoordinates)tag;

                int rowIdx = cc.getRow();
                int colIdx = cc.getColumn();

                short entityKey = dataProvider.getAnswerKey(rowIdx, colIdx);
                String cellID = dataProvider.getClientKey(rowIdx, colIdx);

                // The value is read from the view itself, so text not yet committed is included.
                String result = KeyHandler.getCellValue(dataProvider, current, rowIdx, colIdx);

                boolean valid = validateCell(rowIdx, colIdx, result);

                if (!valid) {

                    return null;
                }

                return new AnswerRecord(entityKey, cellID, result);
            }
        } catch (PositionException e) {

            // nothing to do
        }

        return null;
    }

    @Override
    public void clearState() {

        detailDialog = new TableOptionsDialog(rowVisibility, this, dataProvider.isSearchRowVisible(), dataProvider.isHeaderRowVisible(), dataProvider);

        int w = ZenlaroClientProxy.getInstance().getBoundedScreenSize();

        detailDialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);

        detailDialog.show();
    }

    @Override
    public void onPrepare() {

        // Rebuilds the search fields and column headers from scratch.
        this.rebuildTable(false);
    }

    @Override
    public boolean isReady() {

        // In the detail view all visible cell widgets are checked.
        if (dataProvider.isDetailView()) {

            // Commit any focused cell-widget to view model
            commitFocusedEdit();

            boolean allAnswerWidgetsValid = true;

            for (int cellIdx = 0; cellIdx < columnCount; cellIdx++) {

                MultiTextItem cellWidget = cellWidgets[cellIdx];

                if (cellWidget != null) {

                    View view = cellWidget.getValueView();

                    if (view instanceof ErrorSource && (!((ErrorSource) view).hasError() && view instanceof Refreshable)) {

                        final Refreshable answerView = (Refreshable) view;

                        // A widget that matches this check keeps the screen. It is refreshed on
                        // the next frame and the OK button is released.
                        allAnswerWidgetsValid = false;

                        post(new Runnable() {
                            @Override
                            public void run() {

                                answerView.refresh();
                            }
                        });

                        break;
                    }
                }
            }

            if (!allAnswerWidgetsValid) {

                final FooterBar bar = findFooterBar();

                if (bar != null) {

                    post(new Runnable() {
                        @Override
                        public void run() {
                            bar.setOkButtonPressed(false);
                        }
                    });
                }

                return false;
            }
        }

        // Reset on every call, so a stale failure from the last check cannot carry over.
        invalidRowIdx = -1;
        String invalidationFieldID = null;

        if (editedValues.size() != 0) {

            Enumeration<String> keys = editedValues.keys();

            while (keys.hasMoreElements()) {

                try {
                    String key = keys.nextElement();

                    // The row and column are parsed back out of the key that buildCellKey made.
                    int rowIdx = KeyHandler.getRowFromKey(key);
                    int colIdx = KeyHandler.getColumnFromKey(key);

                    String value = editedValues.get(key);

                    byte cellType = dataProvider.getCellConstraint(rowIdx, colIdx);
                    boolean mandatory = dataProvider.isEditable(rowIdx, colIdx);

                    String[] answerValues = getAnswerValues(rowIdx, colIdx, dataProvider);

                    new StringBuilder().append("rowIdx=").append(rowIdx).append("colIdx=").append(colIdx).append(" value=")
                            .append(value);

                    boolean pass = true;

                    // Unlike validateCell, any text that does not parse counts as min, so it
                    // always passes. Example: min 1, max 10, "abc" becomes 1 and passes.
                    if (cellType == 21) {

                        int min = (int) dataProvider.getMinValue(rowIdx, colIdx);
                        int max = (int) dataProvider.getMaxValue(rowIdx, colIdx);

                        int parsedValue;

                        try {

                            parsedValue = Integer.parseInt(value);

                        } catch (NumberFormatException ex) {
                            parsedValue = min;
                        }

                        pass = parsedValue >= min && parsedValue <= max;

                    } else {

                        // A row index of -1 always passes.
                        pass = InputValidator.validate(value, cellType, mandatory, answerValues) || rowIdx == -1;
                    }

                    if (!pass) {

                        if (invalidRowIdx == -1) {

                            invalidRowIdx = rowIdx;

                        } else {

                            // Keeps the failure whose row comes first in ItemTree order. Example:
                            // failing rows 5 and 2 with indexOf(2) < indexOf(5) leave
                            // invalidRowIdx at 2, whichever key comes first. A later row hits
                            // continue, so invalidationFieldID stays with the kept row.
                            if (dataProvider.getItemTree().indexOf(invalidRowIdx) <= dataProvider.getItemTree().indexOf(rowIdx)) {

                                continue;
                            }

                            invalidRowIdx = rowIdx;
                        }

                        invalidationFieldID = key;
                    }

                } catch (PositionException e) {

                    // nothing to do
                }
            }

            if (invalidRowIdx != -1) {

                new StringBuilder().append("invalidationRowIdx=").append(invalidRowIdx);

                // In the detail view on the failing row, the widget is refreshed to show its error
                // and the screen stays. On any other row, the detail view is left via a
                // switch-view event and showTableView() before the failing row is selected.
                if (dataProvider.isDetailView()) {

                    int selectedRow = dataProvider.getSelectedRowIndex();

                    if (invalidRowIdx == selectedRow) {

                        // The column is the integer after the first underscore in the failing key.
                        int colIdx = Integer.parseInt(invalidationFieldID.substring(invalidationFieldID.indexOf("_") + 1));

                        if (cellWidgets[colIdx] != null) {

                            View answerView = cellWidgets[colIdx].getValueView();

                            if (answerView instanceof ErrorSource) {

                                if (!((ErrorSource) answerView).hasError() && answerView instanceof Refreshable) {

                                    final Refreshable refreshableView = (Refreshable) answerView;

                                    post(new Runnable() {
                                        @Override
                                        public void run() {

                                            refreshableView.refresh();
                                        }
                                    });

                                }
                            }
                        }

                        return false;

                    } else {

                        // The true flag goes with this switch request. showTableView then leaves
                        // the detail view at once, so the failing row can be selected in the
                        // table.
                        SwitchViewEvent switchViewEvent = new SwitchViewEvent(dataProvider.getScreenId(), true);
                        eventSink.onUpdate(switchViewEvent);
                        showTableView();
                    }
                }

                // Selects the failing row; the toast is posted so it shows after the selection has
                // been applied.
                dataProvider.selectRow(invalidRowIdx);

                post(new Runnable() {
                    @Override
                    public void run() {
                        setSwitchButtonEnabled(true);
                        MessageToast.showMessage(getContext(), resources.strip("table-invalid-fields"), dataProvider.getMessageStyle(), Toast.LENGTH_LONG);
                    }
                });

                return false;
            }

        }

        return true;
    }

    @Override
    public void applyState(Size2 sizeInfo) {

        this.sizeInfo = sizeInfo;

        if (!dataProvider.isDetailView()) {

            KeyboardHelper.hideCurrentKeyboard();

            availableWidth = sizeInfo.getWidth();

            this.columnsWidthPx = availableWidth - this.horizontalPaddingPx;

            columnWidths = dataProvider.computeColumnWidths(columnsWidthPx, cellSpacingPx, this);

            // Incremental, so the search fields keep their typed text and only their weights
            // change.
            rebuildTable(true /* incremental */);

            clearRows();
            // buildRows with rebuild true keeps rowGroups and only reapplies the weights; it must
            // not run with false again, since that would append duplicate groups.
            buildRows(true /* rebuild */);
            addRows();

            int rowIdx = this.selectedRowIdx;

            if (rowIdx != -1) {

                SelectableRow row = getRowView(rowIdx);

                if (row != null) {

                    row.requestFocus();
                }
            }

        } else {

            KeyboardHelper.hideCurrentKeyboard();
        }

        refreshSelection();
    }

    @Override
    public void onOptionsChanged(TableOptions visibility) {

        rowVisibility = visibility;

        if (columnHeaderRow != null) {

            columnHeaderRow.setVisibility(dataProvider.isHeaderRowVisible() && rowVisibility.getShowColumnHeaders() ? View.VISIBLE : View.GONE);
        }

        if (cellRow != null) {

            cellRow.setVisibility(rowVisibility.getShowSearchFields() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void focusCell(int rowIdx, int colIdx) {
        new StringBuilder().append("focusItem rowIdx=").append(rowIdx).append(", colIdx=").append(colIdx);

        if (!editMode) {

            // rowIdx and colIdx index rowGroups directly, so they must be data indices within
            // range.
            List<ViewGroup> rowGroup = rowGroups.get(rowIdx);

            ViewGroup group = rowGroup.get(colIdx);

            View v = null;

            if (group instanceof ViewGroup) {

                v = group.getChildAt(0);
            }

            // With focus false, selectRow may queue focus on the row itself; the cell's focus
            // request is posted afterwards and takes over.
            selectRow(rowIdx, false);

            if (v != null && !v.isFocused()) {

                final View target = v;

                post(new Runnable() {

                    @Override
                    public void run() {

                        target.requestFocus();
                        KeyboardHelper.showKeyboard(target);
                    }
                });
            }

        } else {

            int n = cellWidgets.length;

            for (int j = 0; j < n; j++) {

                MultiTextItem widget = cellWidgets[j];

                if (widget != null) {

                    CellCoordinates t = (CellCoordinates) widget.getTag();

                    View v = widget.getValueView();

                    if (t != null && t.getRow() == rowIdx && t.getColumn() == colIdx && !v.isFocused()) {

                        v.requestFocus();
                        KeyboardHelper.toggleKeyboard(rowContainer);
                    }
                }
            }
        }
    }

    @Override
    public void selectAndScrollToRow(int rowIdx) {
        new StringBuilder().append("TABLEUPDATE: selectAndScrollToRow(").append(rowIdx).append(")  currIdx: ").append(selectedRowIdx);

        this.selectRow(rowIdx, false);

    }

    @Override
    public void applyRowColors(int rowIdx) {

    }

    @Override
    public void onClick(View v) {

        if ((dataProvider.isDetailView())){

            commitFocusedEdit();

            if (v != null && (v == prevRowButton || v == prevRowText)) {

                KeyboardHelper.hideCurrentKeyboard();
                prevRowButton.setPressed(true);

                pendingRowIdx = dataProvider.getSelectedRowIndex();

                // previous returns the same index at the first row; in that case nothing is
                // posted.
                int adjacentIdx = dataProvider.getItemTree().previous(pendingRowIdx);

                if (adjacentIdx != pendingRowIdx) {

                    pendingRowIdx = adjacentIdx;

                    post(new Runnable() {

                        @Override
                        public void run() {

                            // Selects the neighbour through the usual row selection path, then
                            // rebuilds the detail form for it.
                            onRowLongPressed(pendingRowIdx);
                            refreshSelection();
                        }
                    });
                }

            } else if (v != null && (v == nextRowButton || v == nextRowText)) {

                KeyboardHelper.hideCurrentKeyboard();
                nextRowButton.setPressed(true);

                pendingRowIdx = dataProvider.getSelectedRowIndex();

                // next returns the same index at the last row; in that case nothing is posted.
                int adjacentIdx = dataProvider.getItemTree().next(pendingRowIdx);

                if (adjacentIdx != pendingRowIdx) {

                    pendingRowIdx = adjacentIdx;

                    post(new Runnable() {

                        @Override
                        public void run() {

                            onRowLongPressed(pendingRowIdx);
                            refreshSelection();
                        }
                    });
                }
            }
        }

        if (v != null && v == actionBar) {

            KeyboardHelper.hideCurrentKeyboard();
            clearState();

        } else if (v != null && KeyHandler.hasCellPosition(v)) {

            KeyboardHelper.hideCurrentKeyboard();
            onFocusChanged(v, true);

        } else if (v != null && v instanceof SelectableRow) {

            Object tag = v.getTag(R.id.tag_table_row_idx);
            Integer rowIdx = (Integer) tag;

            if (rowIdx != null) {

                onRowSelectedByView(v, rowIdx);
            }
        }
    }

    @Override
    public void reloadTable() {
        this.updateSwitchButton();
    }

    @Override
    public void refreshAllItems() {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (v != null && v instanceof EditText && actionId == EditorInfo.IME_ACTION_DONE) {

            KeyboardHelper.hideKeyboard(v);
            v.clearFocus();

            return true;

        } else if (v != null && v instanceof EditText && actionId == EditorInfo.IME_ACTION_NEXT) {

            onViewRemoved(v);

            return true;

        } else if (v != null && v instanceof EditText && actionId == EditorInfo.IME_ACTION_PREVIOUS) {

            return true;
        }

        return false;
    }

    @Override
    public void onSwitchViewClicked() {

        if (editMode) {

            commitFocusedEdit();

            for (int j = 0; j < cellWidgets.length; j++) {

                MultiTextItem widget = cellWidgets[j];

                if (widget == null) {
                    continue;
                }

                View v = widget.getValueView();

                if (v == null) {
                    continue;
                }

                Object tag = v.getTag();

                if (tag == null || !(tag instanceof CellCoordinates)) {

                    continue;
                }

                CellCoordinates cellCoords = (CellCoordinates) tag;

                if (v instanceof ValidatedEditText) {

                    String value = ((ValidatedEditText) v).getText().toString();

                    validateCell(cellCoords.getRow(), cellCoords.getColumn(), value);

                } else if (v instanceof FormFieldView) {

                    FormFieldView dateField = (FormFieldView) v;

                    // Both branches put the value into editedValues, so isReady re-validates it
                    // either way.
                    if (dateField.hasError()) {
                        showDetailDialog(v, dateField.getValue());

                    } else {
                        showTooltip(v, dateField.getValue());
                    }
                }
            }
        }

        KeyboardHelper.hideCurrentKeyboard();

        post(new Runnable() {

            @Override
            public void run() {
                SwitchViewEvent switchViewEvent = new SwitchViewEvent(dataProvider.getScreenId());
                eventSink.onUpdate(switchViewEvent);
            }
        });
    }

    @Override
    public void clearRowSelection(int rowIdx) {

        if (!dataProvider.isDetailView()) {

            this.setSwitchButtonEnabled(false);
            this.selectedRowIdx = -1;

            int childCount = rowContainer.getChildCount();

            for (int childIdx = 0; childIdx < childCount; childIdx++) {

                View child = rowContainer.getChildAt(childIdx);

                if (child instanceof SelectableRow) {

                    Object tag = child.getTag(R.id.tag_table_row_idx);
                    Integer idx = (Integer) tag;

                    if (idx != null) {

                        ((SelectableRow)child).applySelection(false);
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(View answerView, Object newAnswer) {

        if (answerView == null) {

            return;
        }

        Object tag = answerView.getTag();

        if (tag == null || !(tag instanceof CellCoordinates)) {

            // no cell coordinates: a search field of the header changed
            onValuesChanged(this.collectSearchValues(false));
            return;
        }

        // the view belongs to a removed row
        if (answerView.getTag(R.id.tag_view_removed) != null) {

            return;
        }

        int rowIdx = ((CellCoordinates)tag).getRow();
        int colIdx = ((CellCoordinates)tag).getColumn();

        try {
            short answerKey = dataProvider.getAnswerKey(rowIdx, colIdx);
            String cellID = dataProvider.getClientKey(rowIdx, colIdx);

            byte sla = dataProvider.getEventType(rowIdx, colIdx);

            String value = KeyHandler.getCellValue(dataProvider, answerView, rowIdx, colIdx);

                // The value is stored first so the createCell below passes it to the new cell.
                if (editMode && rowContainer != null) {

                    editedValues.put(KeyHandler.buildCellKey(rowIdx, colIdx), value);

                    ViewGroup newChild = createCell(rowIdx, colIdx, columnWidths);

                    List<ViewGroup> group = rowGroups.get(rowIdx);
                    group.set(colIdx, newChild);

                    // The row's child position is its ItemTree position plus the header-row
                    // offset, e.g. 2 + 3 = child 5 in a dialog without a scroll container.
                    int offset = firstRowChildIdx + dataProvider.getItemTree().indexOf(rowIdx);

                    SelectableRow row = (SelectableRow)rowContainer.getChildAt(offset);

                // Starts at child 1 to skip the focus dummy, and swaps in the new group where the
                // old answer view matches the cell.
                for (int i = 1; i < row.getChildCount(); i++) {

                    ViewGroup cellGroup = (ViewGroup)row.getChildAt(i);

                    View cellView = cellGroup.getChildAt(0);

                    Object objectTag = cellView.getTag();

                    if (objectTag != null && objectTag instanceof CellCoordinates) {

                        int cellRowIdx = ((CellCoordinates)objectTag).getRow();
                        int cellColIdx = ((CellCoordinates)objectTag).getColumn();

                        if (cellRowIdx == rowIdx && cellColIdx == colIdx) {

                            row.removeViewAt(i);
                            row.addView(newChild, i);
                        }
                    }
                }
            }

            new StringBuilder().append("onValueChanged: rowIdx=").append(rowIdx).append(" colIdx=").append(colIdx)
                    .append(" value=").append(value);

            boolean valid = validateCell(rowIdx, colIdx, value);

            if (!valid) {

                return;
            }

            new StringBuilder().append("onValueChanged: rowIdx=").append(rowIdx).append(" colIdx=").append(colIdx)
                    .append(" value=").append(value);

            AnswerRecord answer = new AnswerRecord(answerKey, cellID, value);
            eventSink.onAction(createEvent(sla, answer));
            // Removed after sending, so this cell no longer blocks isReady.
            editedValues.remove(KeyHandler.buildCellKey(rowIdx, colIdx));

        } catch (PositionException e) {

        } catch(ArrayIndexOutOfBoundsException e) {

        }
    }

    @Override
    public boolean onLongClick(View view) {
        new StringBuilder().append("view=").append(view);

        if (view == null) {
            return false;
        }

        if (readOnly) {

            return false;
        }

        KeyboardHelper.hideCurrentKeyboard();

        if ((CellCoordinates) view.getTag() == null) {

            return false;
        }

        Integer i = null;

        // Rows carry their index under the row tag; cells carry CellCoordinates or a DataPosition
        // in the plain tag.
        if (view instanceof SelectableRow) {

            Object rowTag = view.getTag(R.id.tag_table_row_idx);
            i = (Integer) rowTag;

        } else {

            Object objTag = view.getTag();

            if (objTag == null) {

                return false;

            } else	if (objTag instanceof CellCoordinates) {

                i = ((CellCoordinates) objTag).getRow();

            } else if (objTag instanceof DataPosition) {

                i = ((DataPosition) objTag).getRowIndex();
            } else {

                return false;
            }
        }


        if (i != null) {

            int editRowIdx = dataProvider.getSelectedRowIndex();

            if (editRowIdx != -1) {

                SelectableRow rowView = getRowView(editRowIdx);

                if (rowView != null) {

                    rowView.applySelection(false);
                }

                // The local selection is cleared before the branch below decides whether to
                // deselect or select.
                this.selectedRowIdx = -1;
            }

            KeyboardHelper.hideCurrentKeyboard();

            SelectableRow row = getRowView(i);

            if (row != null) {

                if (i.intValue() == dataProvider.getSelectedRowIndex()) {

                    // A view that cannot take focus in touch mode hands focus to the row's dummy,
                    // so focus does not stay on a cell of a row that is no longer selected.
                    if (!view.isFocusable() && view.isInTouchMode()) {

                        row.getChildAt(0).requestFocus();
                    }

                    row.applySelection(false);
                    dataProvider.deselectRow(i);
                    setDetailButtonEnabled(false);

                    if (view.isFocusable() && view.isFocused()) {

                        view.clearFocus();

                    }
                } else {

                    row.applySelection(true);
                    onRowSelectionChange(i, true);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void showDetailView(int rowIdx) {

        editMode = dataProvider.isDetailView();
        this.selectedRowIdx = rowIdx;

        switchViewBar.setSwitchViewIcons((Bitmap)fieldConfig.getTableIcon(false), (Bitmap)fieldConfig.getTableIcon(true));

        if (hasSearchPanel) {
            actionBar.setActionButtonVisible(false, null);
        }

        rowContainer.setVisibility(View.GONE);
        columnHeaderRow.setVisibility(View.GONE);
        cellRow.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        refreshSelection();
    }

    @Override
    public void onViewSelected(final View resolvedSelection) {

        KeyHandler.moveFocusBackward(editMode, true /* forward */, rowContainer, resolvedSelection, cellWidgets, dataProvider, selectedRowIdx);
    }

    @Override
    public void onViewTapped(View v) {

    }

    @Override
    public void onViewRemoved(final View answerWidget) {

        if (editMode) {

            int j = -1;
            int n = cellWidgets.length;

            for (int i = 0; i < n; i++) {

                MultiTextItem widget = cellWidgets[i];

                View widgetValue = widget.getValueView();

                if (!widgetValue.equals(answerWidget)) {

                    continue;
                }

                if (i + 1 < n) {

                    for (int k = i + 1; k < n; k++) {

                        try {

                            View nextAnswerWidget = cellWidgets[k].getValueView();

                            // A PositionException for one column only skips that column.
                            if (nextAnswerWidget.isFocusable() && dataProvider.getCellConstraint(selectedRowIdx, k) != 20) {

                                nextAnswerWidget.requestFocus();
                                j = k;
                                break;
                            }
                        } catch (PositionException e) {

                        }
                    }

                } else {

                    answerWidget.clearFocus();
                }

                break;
            }

            if (j != -1) {

                try {

                    byte cellType = dataProvider.getCellConstraint(selectedRowIdx, j);

                    // These types keep the keyboard open for the newly focused widget; any other
                    // type closes it.
                    if (cellType == 0 ||
                            cellType == 1 ||
                            cellType == 2 ||
                            cellType == 3 ||
                            cellType == 4 ||
                            cellType == 5 ||
                            cellType == 7 ||
                            cellType == 17 ||
                            cellType == 21 ||
                            cellType == 35 ||
                            cellType == 23 ||
                            cellType == 24) {

                        return;
                    }

                } catch (PositionException e) {

                    return;
                }

                KeyboardHelper.hideKeyboard(answerWidget);

            } else {

                answerWidget.clearFocus();

                KeyboardHelper.hideKeyboard(answerWidget);
                return;
            }

        } else {

            Object tag = answerWidget.getTag();

            if (tag == null || !(tag instanceof CellCoordinates)) {

                return;
            }

            int rowIdx = ((CellCoordinates) tag).getRow();
            int colIdx = ((CellCoordinates) tag).getColumn();

            // Turns the data row into its child position, the same way onItemSelected does.
            int listPosition = dataProvider.getItemTree().indexOf(rowIdx);

            int firstIdx = listPosition + firstRowChildIdx;

            for (int j = firstIdx; j < rowContainer.getChildCount(); j++) {

                if (rowContainer.getChildAt(j) instanceof SelectableRow) {

                    SelectableRow row = (SelectableRow) rowContainer.getChildAt(j);

                    int n = row.getChildCount();

                    for (int i = 1; i < n; i++) {

                        // In the starting row, children 1 to colIdx+1 are skipped, i.e. this
                        // column and the ones before it. Example: colIdx 1 starts the search at
                        // child 3.
                        if (j == firstIdx && i <= (colIdx + 1)) {

                            continue;
                        }

                        ViewGroup group = (ViewGroup) row.getChildAt(i);

                        View v = group.getChildAt(0);

                        if ((v instanceof EditText && v.isFocusable()) ||
                                findEditTextOf(v) != null) {

                            v.requestFocus();
                            return;
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onViewAdded(View answerWidget) {

    }

    @Override
    public void setDetailButtonEnabled(boolean enabled) {

        if (switchViewBar != null) {
            switchViewBar.setSwitchViewButtonEnabled(enabled);
        }
    }

    @Override
    public void onGlobalLayout() {

        if (pendingFocus != null && !editMode) {

            try {

                int rowIdx = pendingFocus.getStart();
                int colIdx = pendingFocus.getEnd();

                List<ViewGroup> rowGroup = rowGroups.get(rowIdx);

                ViewGroup cellGroup = rowGroup.get(colIdx);

                if (cellGroup instanceof ViewGroup && cellGroup.getChildCount() > 0) {

                    View cellEditView = cellGroup.getChildAt(0);

                    if (cellEditView instanceof FormFieldView) {

                        AutoCompleteTextView editText = ((FormFieldView) cellEditView).getStepperEditText();

                        if (editText != null) {

                            if (!editText.isFocused()) {

                                editText.requestFocus();
                                KeyboardHelper.toggleKeyboard(editText);
                            }
                        }

                    } else if (cellEditView instanceof TableEditText && cellEditView.isFocusable()) {

                        cellEditView.requestFocus();

                        final View finalCellEditView = cellEditView;
                        post(new Runnable() {

                            @Override
                            public void run() {

                                KeyboardHelper.toggleKeyboard(finalCellEditView);
                            }
                        });
                    }

                }

                new StringBuilder().append("found view at rowIdx=").append(rowIdx).append(", colIdx=").append(colIdx);

                pendingFocus = null;

            } catch (Exception e) {

                Log.e("TableScreenView", "Exception in getViewTreeObserver: " + e.toString());
            }
        }
    }

    @Override
    public int measure(String caption, Color2 textColor) {

        return TextMetrics.computeWidth(caption, textColor, getContext());
    }

    /**
     * Inserts a data row at rowIdx. Its TableRow is appended at the end of rowContainer. Because
     * addedRowCount is now non-zero, applyUpdates rebuilds all rows in ItemTree order.
     */
    @Override
    public void addTableRow(int rowIdx) {
        new StringBuilder().append("addTableItem(rowIdx=").append(rowIdx).append(")");

        addedRowCount++;

        // Validates the new row before its cells are created, so invalid values are already in
        // editedValues.
        validateRow(rowIdx);

        List<ViewGroup> rowGroup = new ArrayList<>();

        // Inserts at rowIdx, shifting later rows up by one; updateRowTags renumbers them below.
        rowGroups.add(rowIdx, rowGroup);

        for (int colIdx = 0; colIdx < columnCount; colIdx++) {

            ViewGroup cellGroup = createCell(rowIdx, colIdx, columnWidths);
            rowGroup.add(cellGroup);
        }

        int dataIdx = this.dataProvider.getItemTree().indexOf(rowIdx);
        TableRow tableRow = KeyHandler.createRow(getContext(), this.dataProvider.getItemTree(), dataIdx, this.dataProvider.getSelectedRowIndex() == rowIdx, this.dataProvider.getRowStyle());

        tableRow.setTag(R.id.tag_table_row_idx, rowIdx);

        List<ViewGroup> cellGroups = rowGroups.get(rowIdx);

        for (int colIdx = 0; colIdx < cellGroups.size(); colIdx++) {

            int columnWidth = columnWidths[colIdx];

            if (columnWidth > 0) {

                tableRow.addView(cellGroups.get(colIdx));
            }
        }

        rowContainer.addView(tableRow);

        // Renumbers the tags of every cell now that the later rows have moved.
        updateRowTags();

        this.dataProvider.onRowAdded();

        // In detail view the form is rebuilt for the new row.
        if (editMode) {

            rebuildSelectedRow(rowIdx);
        }
    }

    @Override
    public void updateTableCell(int rowIdx, int colIdx) {
        new StringBuilder().append("updateTableItem(rowIdx=").append(rowIdx).append(", colIdx=").append(colIdx).append(")");

        try {
            String value = this.dataProvider.getCellValue(rowIdx, colIdx);
            validateCell(rowIdx, colIdx, value);

        } catch (PositionException e) {

            // nothing to do
        }

        if (editMode) {

            if (rowIdx == dataProvider.getSelectedRowIndex()) {

                MultiTextItem textItem = findCellWidget(rowIdx, colIdx);
                KeyHandler.refreshFormRow(textItem, dataProvider, rowIdx, colIdx, viewCreator, eventSinkCopy);
            }
        }

        // rowGroups is indexed by data row, so this refresh works whether or not the row is on
        // screen.
        ViewGroup cellGroup = rowGroups.get(rowIdx).get(colIdx);
        KeyHandler.refreshCellContainer(cellGroup, dataProvider, rowIdx, colIdx, viewCreator, eventSinkCopy);
    }

    @Override
    public void sendCommands(String[] values) {

    }

    @Override
    public void onLoad() {

    }

    @Override
    public void refreshView() {

    }

    @Override
    public boolean isInteractive() {

        return false;
    }

    @Override
    public void onIconButtonClick(IconButton button) {

        this.onClick(button);
    }
}
