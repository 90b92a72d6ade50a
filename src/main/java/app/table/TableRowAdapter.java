/*
 * Adapts filtered, sorted table data to a RecyclerView. Each holder's LinearLayout holds one
 * SelectableRow with a child view for every column whose width weight is positive. Each adapter
 * position is mapped through rowProvider.toSortedRow, and model.getIcon returns that row's
 * DataStore. On the first bind the cells are built with TableCellFactory.createView. On a rebind
 * the existing children are walked and each one is updated in place or replaced, based on its
 * state tags. A click on the row layout sends the SelectableRow to the OnRowClickListener, and the
 * row's tag is a DataPosition holding the sorted row and the adapter position.
 */
package app.table;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;

import app.core2.ViewUtils;
import app.index.FilteredRows;
import app.events3.ErrorLog;
import app.layout.Model;
import app.menu.model.CategoryFlags;
import app.menu.model.DataStore;
import app.menu.model.PreparedSynevelWithFlags;
import app.tablefield.event.DataPosition;
import app.tablefield.event.SelectableRow;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

public class TableRowAdapter extends RecyclerView.Adapter<TableRowAdapter.RowHolder> {

    private static final String TAG = MainTableView.class.getSimpleName();
    private final Context context;
    private final int columnCount;
    private final FilteredRows rowProvider;
    private final Drawable background;
    private final Model model;
    final private MainTableView cellSettings;
    final private ErrorLog log;
    private final int cellMargin;
    private final int accentColor;
    /**
     * These are layout weights per column; a value of 0 or less hides the column, so it gets no
     * child view, and child indices then differ from column numbers.
     */
    private int[] columnWidths;
    private OnRowClickListener listener = null;

    public TableRowAdapter(Context context, Model model, FilteredRows rowProvider, MainTableView cellSettings, int[] columnWidths, ErrorLog mErrorLog) {
        this.context = context;
        this.log = mErrorLog;
        this.model = model;
        // The number of columns walked during binding comes from model.getRowCount().
        this.columnCount = model.getRowCount();
        this.rowProvider = rowProvider;
        this.background = ViewStyleHelper.createFilledDrawable(model.getStyle().getAccentColor());
        this.accentColor = model.getStyle().getAccentColor();
        this.cellSettings = cellSettings;

        this.columnWidths = columnWidths;
        // A 1 dp margin goes on the top, right and bottom of each cell, which leaves visible gaps
        // between cells.
        this.cellMargin = (int) DisplayUtils.dpToPx(1);
    }

    @Override
    public int getItemCount() {
        return this.rowProvider.getRowCount();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the sorted row index, so it follows the data row, not the on-screen
        // position.
        return rowProvider.toSortedRow(position);
    }

    @Override
    public int getItemViewType(int position) {
        // With one view type, any holder can be rebound to any row, which is why onBindViewHolder
        // must handle a holder that already has cells.
        return 0;
    }

    @Override
    public void onBindViewHolder(RowHolder rowHolder, int position) {
        View convertView = null;
        SelectableRow row;
        int columnCount;
        // A fresh holder's layout is empty; a recycled one holds the SelectableRow from its last
        // bind as child 0.
        if (rowHolder.rowLayout.getChildCount() > 0) {
            convertView = rowHolder.rowLayout.getChildAt(0);
        }
        Log.i("movii", "convertView = " + convertView);
        int sortedRow = rowProvider.toSortedRow(position);
        DataStore dataStore = model.getIcon(sortedRow);
        if (convertView == null) {
            // row (whole line)
            row = new SelectableRow(context, false, this.accentColor, false, -1, true);
            convertView = row;
            columnCount = this.columnCount;
            for (int columnNumber = 0; columnNumber < columnCount; columnNumber++) {
                PreparedSynevelWithFlags labelWithFlags = model.getRenderer(columnNumber);
                // Columns with a weight of 0 or less are skipped, so the row's child count equals
                // the number of positive weights.
                if (this.columnWidths[columnNumber] > 0) {
                    View view = TableCellFactory.createView(this.context, this.cellSettings, this.model, dataStore, sortedRow, labelWithFlags, columnNumber, this.log);
                    view.setClickable(false);
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                    // Width 0 with weight columnWidths[n] shares the row width in proportion to
                    // the weights; the height matches the parent.
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, this.columnWidths[columnNumber]);
                    int margin = this.cellMargin;
                    layoutParams.setMargins(0, margin, margin, margin);
                    view.setLayoutParams(layoutParams);
                    row.addView(view);
                }
            }
        } else {
            row = (SelectableRow) convertView;
            // childIndex advances only for visible columns; with widths {2, 0, 1}, column 2 is
            // child 1.
            int childIndex = 0;
            columnCount = this.columnCount;
            for (int columnNumber = 0; columnNumber < columnCount; columnNumber++) {
                PreparedSynevelWithFlags labelWithFlags = model.getRenderer(columnNumber);
                CategoryFlags flags = labelWithFlags.getFlags();
                if (this.columnWidths[columnNumber] > 0) {
                    View oldView = row.getChildAt(childIndex);
                    Boolean isEmpty = (Boolean) oldView.getTag(R.id.tag_empty_cell);
                    Boolean isFocused = (Boolean) oldView.getTag(R.id.tag_highlighted_item);
                    Boolean isValid = (Boolean) oldView.getTag(R.id.tag_field_valid);
                    Boolean fieldFocused = (Boolean) oldView.getTag(R.id.tag_field_focused);
                    View view;
                    // Any empty, highlighted, invalid or field-focused flag forces a new cell so
                    // no leftover state survives; a missing tag counts as not set.
                    if ((isEmpty != null && isEmpty) || (isFocused != null && isFocused) || (isValid != null && !isValid) || (fieldFocused != null && fieldFocused)) {
                        // recreate the cell
                        view = TableCellFactory.createView(this.context, this.cellSettings, this.model, dataStore, sortedRow, labelWithFlags, columnNumber, this.log);
                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, this.columnWidths[columnNumber]);
                        int margin = this.cellMargin;
                        layoutParams.setMargins(0, margin, margin, margin);
                        view.setLayoutParams(layoutParams);
                    } else {
                        // Reuse is tried only when the old cell's stored type equals the column's
                        // current type; a column whose type changed gets a new cell.
                        byte cellType = (Byte) oldView.getTag(R.id.tag_constraint);
                        if (cellType == flags.getType()) {
                            // same type: update the cell's content
                            view = TableCellFactory.updateView(oldView, this.context, this.cellSettings, this.model, dataStore, sortedRow, labelWithFlags, columnNumber, this.log);
                            // A reused ValidatedEditText has its pending update cancelled so it
                            // cannot overwrite the value just bound.
                            if (view instanceof ValidatedEditText) {
                                ((ValidatedEditText) view).cancelPendingUpdate();
                            }
                        } else {
                            // recreate the cell
                            view = TableCellFactory.createView(this.context, this.cellSettings, this.model, dataStore, sortedRow, labelWithFlags, columnNumber, this.log);
                            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, this.columnWidths[columnNumber]);
                            int margin = this.cellMargin;
                            layoutParams.setMargins(0, margin, margin, margin);
                            view.setLayoutParams(layoutParams);
                        }
                    }

                    // Cells are made non-clickable and non-focusable so touches reach rowLayout,
                    // whose listener reports the whole row.
                    view.setClickable(false);
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                    // updateView may return the same instance, and the child is swapped only when
                    // a different view came back.
                    if (!oldView.equals(view)) {
                        row.removeViewAt(childIndex);
                        row.addView(view, childIndex);
                    }
                    childIndex++;
                }
            }
        }
        DataPosition dataPosition = new DataPosition(sortedRow, position);
        // Click handlers read this DataPosition from the row to find both the sorted data row and
        // the adapter position.
        row.setTag(dataPosition);
        // The row is detached and attached again as the only child, so child 0 is always the
        // current SelectableRow.
        rowHolder.rowLayout.removeAllViews();
        rowHolder.rowLayout.addView(row);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_list_row_layout, parent, false);
        return new RowHolder(v);
    }

    public void setOnRowClickListener(OnRowClickListener listener) {
        this.listener = listener;
    }

    public interface OnRowClickListener {
        void onRowClick(View view);
    }

    public class RowHolder extends RecyclerView.ViewHolder {

        /**
         * rowLayout is the container found in table_list_row_layout; it takes clicks and holds
         * exactly one SelectableRow after binding.
         */
        public LinearLayout rowLayout;

        public RowHolder(View itemView) {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.tableRowLayout);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout layout = (LinearLayout) view;
                    if (layout.getChildCount() > 0) {
                        // Child 0 is the SelectableRow, so the listener gets the view that carries
                        // the DataPosition tag; an empty layout reports nothing.
                        listener.onRowClick(layout.getChildAt(0));
                    }
                }
            });

            // The row background is a state drawable built from transparent and the style's accent
            // colour, so the row shows the accent colour in the drawable's selected state.
            StateListDrawable highlightedDrawable = ViewFactory.createColorStateDrawable(R.color.transparent, model.getStyle().getAccentColor(), true);
            ViewUtils.setBackgroundDrawable(rowLayout, highlightedDrawable);
        }
    }
}
