/*
 * Feeds a RecyclerView with table rows built from a QuizData form, with one item per entry of the
 * form's ItemTree. Each position is bound while holding the form's lock. A header position gets a
 * fresh TableRow holding one header cell. Any other position either reuses the SelectableRow
 * already in the holder, recreating only the cells whose stored tags differ from the form's
 * current state, or builds a new row from a leading divider plus one KeyHandler cell per visible
 * column. Valid edit fields seed the shared editedValues table, and the last item's rightmost
 * focusable edit field gets the "done" IME action.
 */
package app.tablefield.event;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.radio.BaseScreenView;
import app.radio.SelectionListener;

import accessibility.AccessibilityHelper;
import app.base.label.ValueTextView;
import app.codes.ByteCodeRules;
import app.codes.ByteCodeSets;
import app.events3.ErrorLog;
import app.index.ItemTree;
import app.model2.Canvas2;
import app.quiz.model.QuizData;
import screen.Refreshable;
import app.ui.fields.FormFieldView;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;
import model.PositionException;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TableAdapter extends RecyclerView.Adapter<TableAdapter.TableRowHolder> {

    private final Context context;
    private final boolean editable;
    private final QuizData form;
    private final ErrorLog errorLog;
    private final int columnCount;
    private final boolean allowEmpty;
    private final Drawable background;
    /**
     * An entry above zero marks the form column with the same index as shown; zero or below hides
     * it.
     */
    private int[] columnVisibility;
    private final int colorMode;
    private final SelectionListener focusHandler;
    private final BaseScreenView owner;
    private final int dividerPadding;
    /**
     * Shared with the caller and keyed by KeyHandler.buildCellKey; binding only adds missing keys
     * and never overwrites an existing value.
     */
    private final Hashtable<String, String> editedValues;
    private final Refreshable refreshTarget;
    /**
     * True only when the form's layout mode is exactly 16; it turns on accessibility marking of
     * whole rows during binding.
     */
    private final boolean isSpecialLayout;
    private final TableListView clickHandler;

    /**
     * Column count, layout mode and the empty flag are read from the form once here, so later
     * changes to them are not seen by this adapter.
     */
    public TableAdapter(Context context, boolean editable, QuizData aForm, TableListView clickHandler,
                        int[] aColumnVisibility, Canvas2 canvas, ErrorLog errorLog, Refreshable refreshTarget,
                        Hashtable<String, String> editedValues, SelectionListener focusHandler,
                        BaseScreenView owner) {
        this.context = context;
        this.form = aForm;
        this.columnCount = aForm.getColumnCount();
        this.isSpecialLayout = (aForm.getLayoutMode() == 16);
        this.editable = editable;
        this.refreshTarget = refreshTarget;
        this.errorLog = errorLog;
        this.allowEmpty = aForm.isAllowEmpty();
        this.background = ViewStyleHelper.createFilledDrawable(canvas.getAnchorP());
        this.colorMode = canvas.getAnchorP();
        this.focusHandler = focusHandler;
        this.owner = owner;
        this.clickHandler = clickHandler;
        this.editedValues = editedValues;
        this.columnVisibility = aColumnVisibility;

        // One dp in pixels, used as the vertical margin of the row divider:
        this.dividerPadding = (int) DisplayUtils.dpToPx(1.0F);
    }

    /**
     * Returns the cell levels of the visible columns of one row, in column order, and feeds
     * ViewStyleHelper.getMaxByte to pick the row's theme color. A column whose lookup throws
     * PositionException is skipped, so the list can be shorter than the visible count or empty;
     * with visibility {1,0,2}, only columns 0 and 2 are read.
     */
    private List<Byte> getCellBytes(int row) {
        List<Byte> result = new ArrayList<Byte>();
        for (int i = 0; i < columnCount; i++) {
            try {
                if (columnVisibility[i] > 0) {
                    result.add(form.getCellLevel(i, row));
                }
            } catch (PositionException e) {
                // nothing to do here
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        // Reports zero items when no column is visible, even if the tree has entries, so nothing
        // is bound.
        return hasVisibleColumns() ? form.getItemTree().getCount() : 0;
    }

    @Override
    public long getItemId(int aRow) {
        // The tree id is also the row position (rowPos) that binding passes to every form
        // accessor.
        return form.getItemTree().getId(aRow);
    }

    @Override
    public int getItemViewType(int position) {
        // The tree's kind per position lets RecyclerView hand a holder back only to positions of
        // the same kind.
        return form.getItemTree().getKind(position);
    }

    /**
     * Scans the whole visibility array rather than only columnCount entries; an empty array yields
     * false.
     */
    public boolean hasVisibleColumns() {
        for (int i = 0; i < columnVisibility.length; i++) {
            if (columnVisibility[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Everything below runs under the form's lock, so the tree and the cell values read come from
     * one consistent state.
     */
    @Override
    public void onBindViewHolder(TableRowHolder viewHolder, int rowIdx) {
        // Make sure the form is consistent:
        synchronized (form.getLock()) {

            LinearLayout rowLayout = viewHolder.rowLayout;

            // Try to reuse:
            View row = null;
            // After each bind the holder's layout has exactly one child (see the rebind at the
            // end), so child 0 is the previously bound row.
            if (rowLayout.getChildCount() > 0) {
                row = rowLayout.getChildAt(0);
            }

            ItemTree tree = form.getItemTree();

            // Check if the position is a header:
            if (!tree.isHeader(rowIdx)) {
                // rowIdx is the adapter position including headers; rowPos is the tree id used for
                // form lookups and for the row-index tags.
                int rowPos = tree.getId(rowIdx);

                // Check on selection:
                boolean selected;
                if (rowPos == form.getSelectedId()) {
                    selected = true;
                } else {
                    selected = false;
                }

                List<Byte> cellBytes = getCellBytes(rowPos);
                // The row's theme color comes from the highest level among its visible cells and
                // is passed to every created or refreshed cell.
                int themeColor = ViewStyleHelper.getThemeColor(ViewStyleHelper.getMaxByte(cellBytes));

                // Reuse the row if it already is a table row view:
                if ((row != null) && (row instanceof SelectableRow)) {

                    // Render row state:
                    final SelectableRow rowView = (SelectableRow) row;
                    rowView.applySelection(selected);

                    // Cleared as soon as one visible cell has a value and is locked; the divider's
                    // focus listener hides the keyboard only while this flag is true.
                    boolean nothingEditable = true;

                    // Child 0 of the row is the divider and the index is increased before use, so
                    // with visibility {0,1,1} column 1 maps to child 1 and column 2 to child 2.
                    int pureColIdx = 0;
                    for (int i = 0; i < columnCount; i++) {
                        if (columnVisibility[i] > 0) {

                            // Try to reuse the cell view (child 0 of the row is the divider):
                            pureColIdx++;

                            ViewGroup cellLayout = (LinearLayout) rowView.getChildAt(pureColIdx);
                            View textCell = null;
                            TextView labelCell = null;
                            // A single child means the cell is wrapped in an inner layout, so the
                            // input and the label are read from that inner layout instead.
                            if (cellLayout.getChildCount() == 1) {
                                // Single child => go one level deeper:
                                cellLayout = (LinearLayout) cellLayout.getChildAt(0);
                                textCell = cellLayout.getChildAt(0);
                            } else {
                                textCell = cellLayout.getChildAt(0);
                            }
                            if (cellLayout.getChildCount() > 1) {
                                labelCell = (TextView) cellLayout.getChildAt(1);
                            }

                            // Check whether a rebind on this cell is necessary:
                            Boolean wasEmpty = (Boolean) textCell.getTag(R.id.tag_empty_cell);
                            Boolean prevState = (Boolean) textCell.getTag(R.id.tag_highlighted_item);
                            Boolean styleTag = (Boolean) textCell.getTag(R.id.tag_field_valid);
                            Boolean focusTag = (Boolean) textCell.getTag(R.id.tag_field_focused);
                            // These unboxings need the constraint and read-only tags set when the
                            // cell was created; a missing tag would throw a NullPointerException.
                            byte lastConstraint = (Byte) textCell.getTag(R.id.tag_constraint);
                            // The negated read-only tag is compared against form.isLocked below,
                            // and a difference forces the cell to be recreated.
                            boolean lastLockState = !((Boolean) textCell
                                    .getTag(R.id.tag_editfield_readonly));
                            boolean dirty = false;
                            byte constraint = 0;
                            boolean locked = false;
                            String text = null;

                            // On PositionException the values not yet read keep their defaults
                            // (clean, constraint 0, unlocked, null text), while those read before
                            // the throw are kept.
                            try {
                                dirty = form.isDirty(rowPos, i);
                                constraint = form.getConstraint(rowPos, i);
                                locked = form.isLocked(rowPos, i);
                                text = form.getText(rowPos, i);

                                if (nothingEditable) {
                                    boolean hasValue = form.hasValue(rowPos, i);
                                    boolean cellLocked = form.isLocked(rowPos, i);
                                    if (hasValue && cellLocked) {
                                        nothingEditable = false;
                                    }
                                }
                            } catch (PositionException e) {
                                // nothing to do here
                            }

                            View inputCell = null;
                            boolean reused;

                            // Rebuild when the cell was empty, dirty, highlighted or focused, or
                            // when its constraint or lock state changed. Otherwise the views are
                            // refreshed in place; for example, a stored constraint that differs
                            // from form.getConstraint rebuilds the cell even if its text is
                            // unchanged.
                            if ((wasEmpty != null && wasEmpty == true) || dirty || (prevState != null && prevState == true)
                                    || (focusTag != null && focusTag == true)
                                    || (lastConstraint != constraint) || (lastLockState != locked)) {

                                // Recreate the cell layout:
                                cellLayout = KeyHandler.createTableCell(context, editable, form, rowPos, i, errorLog,
                                        refreshTarget, editedValues, focusHandler, owner,
                                        themeColor, columnVisibility, clickHandler, clickHandler,
                                        clickHandler);

                                // In a freshly created layout, child 0 is the input and the
                                // optional child 1 is the label.
                                inputCell = cellLayout.getChildAt(0);
                                if (cellLayout.getChildCount() > 1) {
                                    labelCell = (ValueTextView) cellLayout.getChildAt(1);
                                } else {
                                    labelCell = null;
                                }
                                reused = false;

                            } else {

                                // Reuse the original cell layout:

                                // Reuse the input cell:
                                inputCell = KeyHandler.getCellView(textCell, context, editable, form, rowPos, i,
                                        errorLog, refreshTarget, editedValues, focusHandler, owner,
                                        themeColor);
                                // A refreshed edit field has any queued update cancelled, so it
                                // does not fire after the rebind.
                                if (inputCell instanceof ValidatedEditText) {
                                    ((ValidatedEditText) inputCell).cancelPendingUpdate();
                                }

                                // Reuse the label (if any):
                                if (labelCell != null) {
                                    // The label is hidden when its text is blank, so an empty
                                    // label takes no space; its style and alignment are skipped if
                                    // the form throws.
                                    TextView textView = labelCell;
                                    textView.setText(text);
                                    textView.setVisibility(
                                            (StringUtil.isBlank(text)) ? View.GONE : View.VISIBLE);
                                    try {
                                        ViewStyleHelper.applyTextViewStyleAligned(textView,
                                                form.getFieldStyle(rowPos, i),
                                                form.getAlignment(rowPos, i));
                                    } catch (PositionException e) {
                                        // nothing to do here
                                    }
                                }
                                reused = true;
                            }

                            // Link the label to the cell in case of a prefix constraint:
                            if (ByteCodeRules.isPrefixCode(constraint)
                                    && inputCell != null
                                    && labelCell != null) {
                                KeyHandler.updateTextPairVisibility(((TextView) inputCell), labelCell);
                            }

                            // Only an error-free edit field whose key is still absent is recorded,
                            // so text already stored for that cell survives rebinding.
                            if (inputCell instanceof ValidatedEditText
                                    && !((ValidatedEditText) inputCell).hasError()) {
                                String key = KeyHandler.buildCellKey(rowPos, i);
                                if (!editedValues.containsKey(key)) {
                                    editedValues.put(key,
                                            ((ValidatedEditText) inputCell).getText().toString());
                                }
                            }

                            // Do the data binding (again):
                            KeyHandler.setCellPositionTags(cellLayout, rowPos, i);

                            // Replace the cell layout (if recreated):
                            if (!reused) {
                                // The replacement goes to the same child index, keeping the
                                // divider at 0 and the columns in order.
                                rowView.removeViewAt(pureColIdx);
                                rowView.addView(cellLayout, pureColIdx);
                            }

                            // Add a row tag to the input cell (and the label cell if any):
                            if (inputCell != null) {
                                inputCell.setTag(R.id.tag_table_row_idx, new Integer(rowPos));
                            }
                            if (labelCell != null) {
                                labelCell.setTag(R.id.tag_table_row_idx, new Integer(rowPos));
                                KeyHandler.setCellPositionTags(labelCell, rowPos, i);
                            }
                        }
                    }

                    // The divider's tags are updated on every rebind, because its focus listener
                    // was created once and reads the row index and no-fields flag from these tags.
                    View selectableLabel = rowView.getChildAt(0);
                    // Add a row tag to the row view
                    selectableLabel.setTag(R.id.tag_table_row_idx, rowPos);
                    // Annotate no fields flag
                    selectableLabel.setTag(R.id.tag_table_row_no_focusable_items,
                            nothingEditable);

                } else {
                    // New-row branch: the divider is added first and the cells after it, giving
                    // the same child layout the reuse branch expects.
                    SelectableRow rowView = KeyHandler.createRow(context, tree, rowIdx,
                            selected, form.getRowOptions());

                    // Add a divider (as a dummy cell):
                    TableRow.LayoutParams divParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
                    divParams.setMargins(0, dividerPadding, 0, dividerPadding);
                    View divider = new View(context);
                    divider.setLayoutParams(divParams);
                    divider.setTag(R.id.tag_field_dummy, true);
                    // Add a row tag to the row view
                    divider.setTag(R.id.tag_table_row_idx, rowPos);

                    if (AccessibilityHelper.isAccessibilityEnabled()) {
                        AccessibilityHelper.makeAccessible(divider);
                    }

                    // The divider is focusable only when the layout mode is not a mid code; for
                    // the selected row it also requests focus right away.
                    if (!ByteCodeSets.isMidCode(form.getLayoutMode())) {
                        divider.setFocusable(true);
                        divider.setFocusableInTouchMode(true);
                        // Select first element:
                        if (selected) {
                            divider.requestFocus();
                        }

                        // Pass the focus on the divider on as a click on the row
                        divider.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                new StringBuilder().append("dummyTableView: isInTouchMode:")
                                        .append(view.isInTouchMode()).append(" isInEditMode:")
                                        .append(view.isInEditMode());

                                // The row comes from the view's tag rather than a captured
                                // variable, so a recycled row reports the row it now shows;
                                // gaining focus is passed on as a click on that row.
                                if (hasFocus) {
                                    // Simulate the click now:
                                    clickHandler.onItemClicked(((Integer) view.getTag(R.id.tag_table_row_idx)));

                                    // See if the row (but the divider in particular) was annotated for no fields to be focused:
                                    if (((Boolean) view.getTag(R.id.tag_table_row_no_focusable_items))) {
                                        // Close the keyboard if so:
                                        KeyboardHelper.hideKeyboard(view);
                                    }
                                }
                            }
                        });

                    } else {
                        // Explicitly disable the focus for this view:
                        divider.setFocusable(false);
                        divider.setFocusableInTouchMode(false);
                    }
                    // Add the dummy cell:
                    rowView.addView(divider);
                    // Annotate no fields flag
                    boolean nothingEditable = true;

                    // Cells are created in column order for visible columns only and appended
                    // after the divider.
                    for (int i = 0; i < columnCount; i++) {
                        if (columnVisibility[i] > 0) {
                            ViewGroup cellLayout = KeyHandler.createTableCell(context, editable,
                                    form, rowPos, i, errorLog, refreshTarget, editedValues, focusHandler,
                                    owner, themeColor,
                                    columnVisibility, clickHandler, clickHandler,
                                    clickHandler);

                            // The form lookups can throw PositionException; a throw only skips
                            // prefix linking and the flag check for that cell, which is still
                            // added.
                            try {
                                if (ByteCodeRules.isPrefixCode(form.getConstraint(rowPos, i))
                                        && cellLayout != null
                                        && cellLayout.getChildCount() > 1) {

                                    KeyHandler.updateTextPairVisibility(((TextView) cellLayout.getChildAt(0)),
                                            ((TextView) cellLayout.getChildAt(1)));
                                }

                                if (nothingEditable) {
                                    boolean hasValue = form.hasValue(rowPos, i);
                                    boolean cellLocked = form.isLocked(rowPos, i);
                                    if (hasValue && cellLocked) {
                                        nothingEditable = false;
                                    }
                                }
                            } catch (PositionException e) {
                                // nothing to do here
                            }

                            // If a screen reader is enabled, make the cells focusable *after*
                            // the linking took place:
                            if (AccessibilityHelper.isAccessibilityEnabled()) {
                                AccessibilityHelper.makeAccessible(cellLayout);
                            }

                            rowView.addView(cellLayout);
                        }
                    }

                    row = rowView;
                    // Annotate "no fields" flag to row view
                    divider.setTag(R.id.tag_table_row_no_focusable_items,
                            nothingEditable);
                }

                // In any case, put the "selectable" flags, since selection may change arbitrarily:
                row.setTag(new DataPosition(rowPos, rowIdx));
                // Add a row tag to the row view
                row.setTag(R.id.tag_table_row_idx, new Integer(rowPos));

                // Make the row a listener for the selection event:
                row.setOnClickListener(clickHandler);
                // And a listener for the activation event:
                row.setOnLongClickListener(clickHandler);

                // Set the IME actions; in the last row the last focusable editable gets "done":
                if (rowIdx == form.getItemTree().getCount() - 1) {
                    // The cast holds because both non-header branches leave an SelectableRow in
                    // row.
                    ViewGroup rowContent = (SelectableRow) row;
                    // Set once DONE has been given out, so each field to its left gets NEXT.
                    boolean skipCell = false;
                    // Process layout bottom -> top!
                    for (int cellIdx = rowContent.getChildCount() - 1; cellIdx >= 0; cellIdx--) {
                        View cell = rowContent.getChildAt(cellIdx);
                        if (cell instanceof ViewGroup) {
                            // The divider is a plain View, not a ViewGroup, so it is skipped; a
                            // cell whose child 0 is neither an EditText nor a FormFieldView is
                            // left unchanged.
                            View inputCell = ((ViewGroup) cell).getChildAt(0);
                            if (inputCell instanceof EditText) {
                                EditText editText = (EditText) inputCell;
                                // The editable is unfocusable or a later one already got "done":
                                if (!editText.isFocusable() || skipCell) {
                                    ViewStyleHelper.setImeAction(editText, EditorInfo.IME_ACTION_NEXT);
                                } else {
                                    ViewStyleHelper.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
                                    skipCell = true;
                                }
                            } else if (inputCell instanceof FormFieldView) {
                                // Handle stepper cells
                                FormFieldView stepperView = (FormFieldView) inputCell;

                                // Only a stepper with an edit field takes part; a stepper without
                                // one does not use up the DONE action.
                                if (stepperView.getStepperEditText() != null) {
                                    AutoCompleteTextView unitEdit = stepperView.getStepperEditText();
                                    if (!unitEdit.isFocusable() || skipCell) {
                                        ViewStyleHelper.setImeAction(unitEdit, EditorInfo.IME_ACTION_NEXT);
                                    } else {
                                        ViewStyleHelper.setImeAction(unitEdit, EditorInfo.IME_ACTION_DONE);
                                        skipCell = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // In all other rows every plain edit field gets NEXT, so the keyboard moves on
                    // to the following field; steppers are not touched here.
                    ViewGroup rowContent = (SelectableRow) row;
                    // Process layout bottom -> top!
                    for (int cellIdx = rowContent.getChildCount() - 1; cellIdx >= 0; cellIdx--) {
                        View cell = rowContent.getChildAt(cellIdx);
                        if (cell instanceof ViewGroup) {
                            View inputCell = ((ViewGroup) cell).getChildAt(0);
                            if (inputCell instanceof EditText) {
                                ViewStyleHelper.setImeAction((EditText) inputCell, EditorInfo.IME_ACTION_NEXT);
                            }
                        }
                    }
                }

                // Update the row state:
                if (row instanceof SelectableRow) {
                    ((SelectableRow) row).setColors(tree.canSelect(rowIdx), tree.getLevel(rowIdx));
                    // Row-level accessibility marking applies only to the special layout and only
                    // while a screen reader is enabled.
                    if (isSpecialLayout) {
                        if (AccessibilityHelper.isAccessibilityEnabled()) {
                            AccessibilityHelper.setAccessible(row, true, true);
                        }
                    }
                }

                // Rebind whatever has been prepared:
                rowLayout.removeAllViews();
                // Clearing the layout first keeps exactly one child in the holder, which the reuse
                // check at the top relies on.
                rowLayout.addView(row);
            } else {

                // Create new header row:
                TableRow headerRow = new TableRow(context);
                // Header rows are never reused; each bind builds a new TableRow, tagged as a group
                // header.
                headerRow.addView(KeyHandler.createHeaderCell(context, tree, rowIdx));
                // Mark as a header:
                headerRow.setTag(R.id.tag_table_row_group_header, true);

                // Rebind
                rowLayout.removeAllViews();
                rowLayout.addView(headerRow);
            }
        }
    }

    @Override
    public TableRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated layout starts without a row; binding fills its tableRowLayout container.
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_list_row_layout, parent, false);

        return new TableRowHolder(convertView);
    }

    /**
     * Holds the container that receives one row per bind; it is an inner, non-static class of the
     * adapter.
     */
    public class TableRowHolder extends RecyclerView.ViewHolder {

        public LinearLayout rowLayout;

        public TableRowHolder(View itemView) {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.tableRowLayout);
        }
    }
}
