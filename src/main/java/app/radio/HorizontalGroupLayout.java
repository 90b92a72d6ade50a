/*
 * Builds a vertical stack of horizontal row layouts, one for each row of a HorizontalGroupItem
 * matrix, and places item views into those rows by item index. The constructor and rebuild create
 * the empty rows and map each item index to its row and column. placeView looks that position up,
 * wraps the view in a container sized and aligned from the item, and appends the container to the
 * row. Within a row, views therefore appear in the order placeView is called, not by column
 * number.
 */
package app.radio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.demo.R;

import java.util.Hashtable;
import java.util.List;

import app.base.label.ValueTextView;
import app.form4.HorizontalGroupItem;
import app.model2.Border;
import app.ui.helpers.ViewStyleHelper;
import app.ui2.MultiTextItem;
import app.util.StringUtil;

public class HorizontalGroupLayout extends LinearLayout {

    // ---------------------------------------------------------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------------------------------------------------------

    private Hashtable<Integer, CellPosition> itemPositions = new Hashtable<>();

    /**
     * Rows may differ in length. indexCells reads every entry, so each entry must be non-null when
     * the matrix is indexed.
     */
    private HorizontalGroupItem[][] cells;

    private boolean wrapContent;
    /**
     * Both gravities go to ViewStyleHelper.setLayoutGravity for every row layout; valueGravity is
     * also used for every cell container.
     */
    private final byte labelGravity;
    private final byte valueGravity;

    // ---------------------------------------------------------------------------------------------------------------
    // Method definitions
    // ---------------------------------------------------------------------------------------------------------------

    public HorizontalGroupLayout(Context context, HorizontalGroupItem[][] cells, boolean wrapContent,
                                 byte labelGravity, byte itemGravity) {
        super(context);

        setContentDescription("HorizontalGroupLayout");

        this.cells = cells;
        this.wrapContent = wrapContent;
        this.labelGravity = labelGravity;
        this.valueGravity = itemGravity;

        LayoutParams currentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        setLayoutParams(currentParams);
        this.setOrientation(VERTICAL);
        // Rows must exist before any placeView call, which finds its row with getChildAt. The
        // constructor itself places no views.
        createRows();
        indexCells();
    }

    /**
     * Containers are emptied first so the item views lose their parent and can be added to new
     * containers by rebuild; Android's addView rejects a view that already has a parent.
     * removeAllViewsInLayout skips the layout request, and the final removeAllViews makes it.
     */
    private void clearViews() {
        final int rowCount = getChildCount();
        for (int row = 0; row < rowCount; ++row) {
            LinearLayout rowLayout = (LinearLayout) getChildAt(row);
            final int cellCount = rowLayout.getChildCount();
            for (int cell = 0; cell < cellCount; ++cell) {
                ViewGroup hBoxLayout = (ViewGroup) rowLayout.getChildAt(cell);
                hBoxLayout.removeAllViews();
            }
            rowLayout.removeAllViewsInLayout();
        }
        removeAllViews();
    }

    private void createRows() {
        final int rowCount = cells.length;
        for (int i = 0; i < rowCount; i++) {
            // create horizontal line and add it to vertical layout
            LinearLayout hLayout = new LinearLayout(getContext());
            // Rows wrap their content instead of filling the width; placeView widens a row only
            // for an item whose value width is -1.
            LinearLayout.LayoutParams hLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hLayout.setOrientation(HORIZONTAL);
            ViewStyleHelper.setLayoutGravity(hLayoutParams, labelGravity, valueGravity);
            hLayout.setLayoutParams(hLayoutParams);

            addView(hLayout);
        }
    }

    /**
     * Example: [[item 3, item 7], [item 5]] maps 3 to (0,0), 7 to (0,1) and 5 to (1,0). A repeated
     * item index keeps the last position put.
     */
    private void indexCells() {
        itemPositions.clear();
        for (int row = 0; row < cells.length; ++row) {
            HorizontalGroupItem[] line = cells[row];
            for (int col = 0; col < line.length; ++col) {
                HorizontalGroupItem item = cells[row][col];
                itemPositions.put(item.getItemIdx(), new CellPosition(row, col));
            }
        }
    }

    public void placeView(View view, int itemIdx) {
        // An index missing from the matrix makes cellPosition null, and getRow then throws
        // NullPointerException.
        CellPosition cellPosition = itemPositions.get(itemIdx);
        final int rowIdx = cellPosition.getRow();
        final int colIdx = cellPosition.getColumn();

        HorizontalGroupItem hgpItem = cells[rowIdx][colIdx];
        boolean isMultiTextItem = view instanceof MultiTextItem;
        // A null cell places nothing.
        if (hgpItem != null) {
            LinearLayout container = new LinearLayout(getContext());

            // parameters assigned to the MultiTextItem's labelLayout and valueLayout
            LinearLayout.LayoutParams labelParams;
            LinearLayout.LayoutParams valueParams;

            LinearLayout.LayoutParams containerParams;
            // A group position of 2 gives a full-width label; every other value wraps the label.
            // This choice is kept only when the branches below do not replace it.
            if (hgpItem.getGroupPos() == 2) {
                labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            } else {
                labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            }

            // A value width of -1 gives the container a width of 0 with weight 1, so it shares the
            // row's leftover width. The label gets width 0 and weight 0 when the constraint tag
            // equals 14, and is full-width with weight 1 otherwise.
            if (hgpItem.getValueItemWidth() == -1) {
                // Expand the item to take the remaining width of the row.
                containerParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

                Byte constraint = (Byte) view.getTag(R.id.tag_constraint);
                if (constraint != null && constraint.byteValue() == 14) {
                    labelParams = new LinearLayout.LayoutParams(0,
                        LayoutParams.WRAP_CONTENT,
                        0);
                } else {
                    labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT,
                        1);
                }

                valueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1);
            } else {
                // With forceWrap set, the label gets the value width when the view is a
                // MultiTextItem whose column size tag equals 2, and width 0 otherwise.
                containerParams = new LinearLayout.LayoutParams(
                    hgpItem.getLayoutWidth(), LayoutParams.WRAP_CONTENT);
                if (hgpItem.isForceWrap()) {
                    Byte colSizeType = (Byte) view.getTag(R.id.tag_col_size_type);
                    if (view instanceof MultiTextItem &&
                        colSizeType != null &&
                        colSizeType.byteValue() == 2) {
                        labelParams = new LinearLayout.LayoutParams(hgpItem.getValueItemWidth(),
                            LayoutParams.WRAP_CONTENT);
                    } else {
                        labelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    }
                }
                valueParams = new LinearLayout.LayoutParams(hgpItem.getValueItemWidth(),
                    LayoutParams.WRAP_CONTENT);
            }

            // The item's alignment sets the container's gravity within its row.
            ViewStyleHelper.setLayoutGravity(containerParams, hgpItem.getAlignment(), valueGravity);

            container.setLayoutParams(containerParams);

            if (isMultiTextItem) {
                MultiTextItem multiTextItem = (MultiTextItem) view;
                // Force MultiTextItem to vertical alignment
                multiTextItem.setOrientation(LinearLayout.VERTICAL);

                multiTextItem.getItemsLayout();
                LinearLayout labelLayout = multiTextItem.getLabelLayout();

                // Only the label layout's first two children are checked. When both are
                // ValueTextViews with blank text, the label width becomes 0 and the label is
                // hidden.
                View label = labelLayout.getChildAt(0);
                View value = labelLayout.getChildAt(1);
                if ((label instanceof ValueTextView) && (value instanceof ValueTextView)) {
                    String labelString = ((ValueTextView) label).getText().toString();
                    String valueString = ((ValueTextView) value).getText().toString();
                    if (StringUtil.isBlank(labelString) && StringUtil.isBlank(valueString)) {
                        labelParams = new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                        multiTextItem.setLabelVisible(false);
                    } else {
                        multiTextItem.setLabelVisible(true);
                    }
                }
                multiTextItem.getLabelLayout().setLayoutParams(labelParams);

                multiTextItem.getValueLayout().setLayoutParams(valueParams);
                multiTextItem.arrangeTexts(true, (byte) 0, (byte) 0);

                // The separator is shown only when the item does not need wrapping.
                multiTextItem.getSeparatorView().setVisibility(hgpItem.needsWrap() ? GONE : VISIBLE);
                ViewStyleHelper.setContainerGravity(multiTextItem.getItemsLayout(),
                    hgpItem.getAlignment());
            } else {
                view.setLayoutParams(valueParams);
                ViewStyleHelper.setContainerGravity(container, hgpItem.getAlignment());
            }
            // A MultiTextItem takes the item's margins and padding on its items layout.
            if (isMultiTextItem) {
                LinearLayout itemsLayout = ((MultiTextItem) view).getItemsLayout();
                Border zeroBorder = new Border((byte) 0, (byte) 0, (byte) 0, (byte) 0);

                ViewStyleHelper.applyMarginsToViews(zeroBorder, view);
                ViewStyleHelper.applyPaddingToViews(zeroBorder, view);
                ViewStyleHelper.applyMarginsToViews(hgpItem.getStartAlign(), itemsLayout);
                ViewStyleHelper.applyPaddingToViews(hgpItem.getEndAlign(), itemsLayout);
            } else {
                // A plain view has its margins set to 0; the start border becomes the container's
                // padding and the end border becomes the view's padding.
                ViewStyleHelper.applyMarginsToViews(
                    new Border((byte) 0, (byte) 0, (byte) 0, (byte) 0),
                    view);
                ViewStyleHelper.applyPaddingToViews(hgpItem.getStartAlign(), container);
                ViewStyleHelper.applyPaddingToViews(hgpItem.getEndAlign(), view);
            }

            container.addView(view);
            container.setId(itemIdx);

            // The row comes from getChildAt(rowIdx), which assumes the row layouts were added in
            // matrix order and are the only children.
            LinearLayout rowLayout = (LinearLayout) getChildAt(rowIdx);
            rowLayout.addView(container);

            // These new params replace containerParams, including any gravity set on them, and
            // also let the row fill the width with weight 1.
            if (hgpItem.getValueItemWidth() == -1) {
                container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1));

                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Rebuilds in a fixed order: clear the old rows, create new ones, re-index, then place the
     * views. Views are placed row by row and column by column, so each row ends up in column
     * order.
     */
    public void rebuild(final HorizontalGroupItem[][] matrix, List<View> views) {
        cells = matrix;
        clearViews();
        createRows();
        indexCells();
        for (int row = 0; row < cells.length; ++row) {
            HorizontalGroupItem[] line = cells[row];
            for (int col = 0; col < line.length; ++col) {
                HorizontalGroupItem item = cells[row][col];
                int itemIdx = item.getItemIdx();
                // The list is read at each item index, so it must hold an entry at every index
                // that the matrix uses.
                placeView(views.get(itemIdx), itemIdx);
            }
        }
    }
}
