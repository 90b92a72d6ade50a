package app.table;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form4.ChoiceOption;
import app.form4.LabelSpec;
import app.index.FilteredRows;
import app.events3.ErrorLog;
import app.layout.Model;
import app.list.ItemClickListener;
import app.menu.model.CategoryFlags;
import app.menu.model.DataStore;
import app.menu.model.PreparedSynevelWithFlags;
import app.model2.Color2;
import app.tablefield.event.CellCoordinates;
import app.tablefield.event.DataPosition;
import app.tablefield.event.KeyHandler;
import app.tablefield.event.SelectableRow;
import app.tablefield.event.SelectionListener;
import tablefield.TableEventListener;
import app.text.TextWidthMeasurer;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import ui.search.SearchEditText;
import app.ui.style.FontSizes;
import app.ui.style.UiDimens;
import app.format.TextFormatter;
import app.text.TextMetrics;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.table.TableColumnHeader;

/**
 * Shows the data rows and owns a header row and a search row that are placed elsewhere. Sorting
 * and filtering both work on the cellValues cache.
 */
public class MainTableView extends RecyclerView implements SelectionListener, app.radio.SelectionListener, TableEventListener, View.OnFocusChangeListener, TableRowAdapter.OnRowClickListener, TextWidthMeasurer {

    private static final String TAG = MainTableView.class.getSimpleName();
    // Cached collaborators
    private final Model tableData;
    private final ErrorLog errorLog;
    private final FilteredRows sortState;
    private final ItemClickListener eventHandler;

    // 0 = SCROLL_STATE_IDLE, 1 = SCROLL_STATE_DRAGGING, 2 = SCROLL_STATE_SETTLING
    private volatile int scrollState = 0;

    // Column count from tableData
    private final int columnCount;

    // Column widths, recomputed when the column group changes
    private int[] columnWidths;

    // Column group currently displayed
    private int groupIndex;

    // dp constants, computed once in the constructor
    private final int cellSpacing;
    private final int separatorWidth;

    // Search cell per column
    private final View[] cellViews;

    // Header per column
    private final TableColumnHeader[] headerViews;

    // Whether the table itself is focusable
    private boolean touchEnabled;

    // Header and search rows
    private final TableRow headerRow;
    private final TableRow searchRow;

    // View that receives the initial focus when the table is not focusable
    private final View initialFocusView;

    // Adapter providing the data rows
    private TableRowAdapter adapter;

    // Layout manager created in the constructor
    private LinearLayoutManager layoutManager;

    // Formatted cell values used for sorting and filtering
    private String[][] cellValues;

    public MainTableView(Context context,
                         Model tableData,
                         FilteredRows sortState,
                         int groupIndex,
                         ErrorLog errorLog,
                         View initialFocusView,
                         ItemClickListener eventHandler) {
        // The theme wrapper applies the VerticalRecyclerView style to this view.
        super(new ContextThemeWrapper(context, R.style.VerticalRecyclerView));
        this.errorLog = errorLog;
        this.eventHandler = eventHandler;
        this.tableData = tableData;
        // The column count comes from getRowCount. cellViews, headerViews and every row of
        // cellValues have this length.
        this.columnCount = tableData.getRowCount();
        this.sortState = sortState;
        this.groupIndex = groupIndex;

        // Initialize dp constants
        separatorWidth = (int) DisplayUtils.dpToPx(1.0F);
        cellSpacing = (int) DisplayUtils.dpToPx(5.0F);

        // Initialize view caches
        cellViews = new View[columnCount];
        headerViews = new TableColumnHeader[columnCount];

        // Determine whether the table takes focus itself
        touchEnabled = KeyboardHelper.needsSoftKeyboard(getContext());

        // Create header and search rows
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same params object is shared by the header row and the search row.
        rowParams.topMargin = UiDimens.cellMargin;
        rowParams.bottomMargin = UiDimens.cellMargin;

        headerRow = new TableRow(getContext());
        headerRow.setLayoutParams(rowParams);
        headerRow.setBackgroundColor(tableData.getStyle().getBackgroundColor());

        searchRow = new TableRow(getContext());
        searchRow.setLayoutParams(rowParams);

        // Compute initial column widths
        columnWidths = tableData.computeOffsets(this.groupIndex, cellSpacing, this);

        // Build header and search rows
        buildHeaderAndSearchRows(false);

        // Configure RecyclerView
        setFadingEdgeLength(12);
        // The fading edge length set just above is in pixels, not dp.
        setVerticalFadingEdgeEnabled(true);

        layoutManager = new LinearLayoutManager(context);

        setLayoutManager(layoutManager);

        // With a soft keyboard the table takes focus itself. Otherwise focus goes to
        // initialFocusView, which must then be non-null.
        if (touchEnabled) {
            setFocusableInTouchMode(true);
            setFocusable(true);
        } else {
            setFocusableInTouchMode(false);
            setFocusable(false);
        }

        // Create adapter
        adapter = new TableRowAdapter(getContext(), tableData,
                sortState, this, columnWidths, errorLog);
        adapter.setOnRowClickListener(this);
        setAdapter(adapter);

        // Build cell values cache
        buildCellValues();

        // Request initial focus if the table is not focusable
        if (!touchEnabled) {
            this.initialFocusView = initialFocusView;
            initialFocusView.requestFocus();
        } else {
            this.initialFocusView = null;
        }

        // Scroll state tracking
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                super.onScrollStateChanged(recyclerView, state);
                // The filter thread in onItemSelected reads this value and waits until it is
                // SCROLL_STATE_IDLE.
                scrollState = state;
            }
        });
    }

    /**
     * Builds the cellValues[rows][columns] cache by formatting every cell of the Model.
     */
    private void buildCellValues() {
        // Built once in the constructor from every entry. reloadForGroup reuses it unchanged.
        int rowCount = tableData.getEntryCount();
        cellValues = new String[rowCount][columnCount];

        for (int row = 0; row < rowCount; row++) {
            DataStore dataItem = tableData.getIcon(row);
            for (int col = 0; col < columnCount; col++) {
                PreparedSynevelWithFlags renderer = tableData.getRenderer(col);
                CategoryFlags categoryFlags = renderer.getFlags();
                byte type = categoryFlags.getType();
                // Only these types yield formatted text. Type 19 uses the entry label, and every
                // other type gets an empty string, so no cell is ever null.
                switch (type) {
                    case 8:
                    case 15:
                    case 16:
                    case 25:
                    case 26:
                    case 27:
                    case 36:
                        cellValues[row][col] = TextFormatter.format(
                                dataItem, categoryFlags, type, null, categoryFlags.getSortOrder());
                        break;

                    case 19:
                        LabelSpec label = dataItem.createEntry(categoryFlags.getName());
                        // A missing entry gives "" rather than null.
                        cellValues[row][col] = label != null ? label.getLabel() : "";
                        break;

                    default:
                        cellValues[row][col] = "";
                        break;
                }
            }
        }
    }

    /**
     * Collects the current search values from search EditText views.
     *
     * @param clearFields true to clear search fields before collecting
     * @return Array of search values (null entries for non-text columns)
     */
    private String[] collectSearchValues(boolean clearFields) {
        String[] searchValues = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // Columns without a search field stay null in the result.
            if (cellViews[i] != null && cellViews[i] instanceof SearchEditText) {
                SearchEditText searchField = ((SearchEditText) cellViews[i]);
                if (clearFields)
                    searchField.clearText();
                searchValues[i] = searchField.getSearchValue();
            }
        }
        return searchValues;
    }

    private View createCellView(int column, Color2 footerColor, byte columnGroup, byte filterByte, ChoiceOption[] choiceOptions, byte lineCount) {
        PreparedSynevelWithFlags renderer = tableData.getRenderer(column);
        // A disabled column gets an empty placeholder, so it still has a view to receive layout
        // params.
        if (!renderer.getFlags().isEnabled()) {
            return new android.widget.LinearLayout(getContext());
        }

        String label = renderer.formatName(false);
        View cellView = KeyHandler.createFilterView(getContext(), label, Color2.OPAQUE_DEFAULT,
                renderer.getFlags().getGroup(), sortState.getHeaders()[column], footerColor,
                columnGroup, filterByte, choiceOptions, errorLog, null,
                tableData.getRenderer(column).getFlags().getSortOrder(), null,
                tableData.getStyle(), tableData.getFont(), tableData);
        // Search fields report value changes back to this table
        if (cellView instanceof SearchEditText) {
            ((SearchEditText) cellView).setValueChangeListener(this);
        }
        return cellView;
    }

    /**
     * Builds all header views and search views for the current column group.
     * Called in the constructor and when groupIndex changes.
     * On a group change the existing views are reused and only their layout params are updated.
     */
    private void buildHeaderAndSearchRows(boolean isGroupChange) {
        // The cached views are removed first so they can be added again. A view that still has a
        // parent cannot be added to another.
        searchRow.removeAllViewsInLayout();
        headerRow.removeAllViewsInLayout();

        for (int col = 0; col < columnCount; col++) {
            PreparedSynevelWithFlags renderer = tableData.getRenderer(col);
            CategoryFlags flags = renderer.getFlags();

            // Create search cell views only on the first build
            if (!isGroupChange) {
                View cellView = createCellView(col, tableData.getFooterColor(),
                        flags.getGroup(), flags.getType(), null, (byte) 1);
                if (cellView != null) {
                    // The Integer tag keeps search cells from counting as cell views in
                    // isCellView, so their value changes reach the filter.
                    cellView.setTag(Integer.valueOf(col));
                    cellViews[col] = cellView;
                }
            }

            // Layout params always follow the current column widths
            TableRow.LayoutParams dataParams = new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, columnWidths[col]);
            // Width 0 with weight columnWidths[col] turns the widths into proportional shares of
            // the row. For this reason the widths must be computed before this method runs.
            dataParams.setMargins(UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin, 0);
            cellViews[col].setLayoutParams(dataParams);
            // Columns with width 0 stay cached but are left out of the row, so a later group can
            // show them again.
            if (columnWidths[col] > 0) {
                searchRow.addView(cellViews[col]);
            }

            // Create header views only on the first build
            if (!isGroupChange) {
                Color2 headerBgColor = tableData.getFocusStyle();
                byte group = flags.getGroup();
                boolean isHidden = flags.isHidden();
                String headerLabel = renderer.formatName(false);
                boolean sortable = flags.isVisible();
                boolean alwaysShowSort = flags.isVisible() && flags.getState() != 0;
                boolean showSortIndicator = sortState.isAscending(col);

                // Inflated without a parent, so the layout params are set explicitly below.
                TableColumnHeader headerView = (TableColumnHeader)
                        LayoutInflater.from(getContext()).inflate(R.layout.table_column_header, null);
                headerView.bind(tableData.getStyle(), tableData.getFont(),
                        headerBgColor, group, sortable, alwaysShowSort,
                        showSortIndicator, headerLabel, col, FontSizes.lineHeightBold, isHidden);
                headerView.addSortListener(this);
                headerViews[col] = headerView;
            }

            // Layout params always follow the current column widths
            TableRow.LayoutParams headerParams = new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, columnWidths[col]);
            headerParams.setMargins(UiDimens.cellMargin, UiDimens.cellMargin, UiDimens.cellMargin, 0);
            headerViews[col].setLayoutParams(headerParams);
            if (headerViews[col] != null && columnWidths[col] > 0) {
                headerRow.addView(headerViews[col]);
            }
        }
    }

    /**
     * Checks if a view is a cell view by looking at its tag.
     *
     * @param view The view to check
     * @return true if the view is a cell view
     */
    private boolean isCellView(View view) {
        return view.getTag() != null && (view.getTag() instanceof CellCoordinates);
    }

    /**
     * Sorts by the selected column and updates the sort state of all headers.
     *
     * @param index the column index selected for sorting
     */
    @Override
    public void onSelectionChanged(int index, boolean b) {
        int i = 0;
        // Assumes every header was built on the first pass. Only the selected column toggles its
        // sort, and all others are marked unsorted.
        for (final TableColumnHeader header : headerViews) {
            boolean isSelected = index == i;
            if (isSelected) {
                sortState.toggleSort(index, cellValues, true);
                header.setSortOrder(sortState.isAscending(i));
            }
            headerViews[i].setSorted(isSelected);
            i++;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies a group change: recomputes column widths, rebuilds header/search rows,
     * detaches the old adapter, and creates a new one.
     *
     * @param groupIndex the column group to display
     */
    @Override
    public void reloadForGroup(int groupIndex) {
        // 1. Detach the adapter
        setAdapter(null);

        // 2. Update group and recompute column widths
        this.groupIndex = groupIndex;
        // The adapter receives the widths only through its constructor, so a new adapter is
        // created below once they change.
        this.columnWidths = tableData.computeOffsets(this.groupIndex, cellSpacing, this);

        // 3. Rebuild header and search rows with new column widths
        buildHeaderAndSearchRows(true);

        // 4. Invalidate the recycler view
        invalidate();

        // 5. Create new adapter
        adapter = new TableRowAdapter(getContext(), tableData,
                sortState, this, columnWidths, errorLog);
        adapter.setOnRowClickListener(this);
        setAdapter(adapter);
    }

    @Override
    public  void onRowClick(View selectedView) {
        new StringBuilder().append("onItemClick: view=").append(selectedView);
        if (selectedView != null && selectedView instanceof SelectableRow) {
            SelectableRow radio = (SelectableRow) selectedView;
            radio.applySelection(true);
            // Rows carry a DataPosition tag. The data index it holds, not the adapter position,
            // selects the raw value that is reported.
            int dataRowIndex = ((DataPosition) radio.getTag()).getDataIndex();
            eventHandler.onListItemClick(radio.getId(), tableData.getRawValue(dataRowIndex));
        }
    }

    public TableRow getHeaderTableRow() {
        return headerRow;
    }

    public TableRow getSearchTableRow() {
        return searchRow;
    }

    /**
     * Highlights a row while it has the focus.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The row highlight follows focus.
        if (view != null && view instanceof SelectableRow) {
            SelectableRow radio = (SelectableRow) view;
            radio.applySelection(hasFocus);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public int measure(String text, Color2 color) {
        // Passed to computeOffsets as the text width measurer.
        return TextMetrics.computeWidth(text, color, getContext());
    }

    /**
     * Filters and sorts the rows when a search value changes.
     */
    @Override
    public void onItemSelected(View v, Object selected) {
        if (v != null) {
            // Events from views tagged with CellCoordinates are ignored. Search fields carry an
            // Integer tag and pass through.
            if (isCellView(v)) {
                return;
            }
        }

        // Run filtering and sorting once scrolling has stopped
        new Thread() {
            @Override
            public void run() {
                // Polls every 100 ms until scrolling stops, and an interrupt does not end the
                // wait. Each value change starts its own thread.
                while (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {}
                }
                // Posted back to the main thread, because the views and the adapter may only be
                // touched there.
                MainTableView.this.post(new Runnable() {

                    @Override
                    public void run() {
                        // Reads the search fields without clearing them and filters over
                        // cellValues.
                        sortState.refresh(collectSearchValues(false), cellValues, true);
                        adapter.notifyDataSetChanged();
                    }
                });
            };
        }.start();
    }

}
