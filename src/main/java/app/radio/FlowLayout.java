/*
 * Arranges children left to right in rows, starting a new row when the next child's measured width
 * plus margins would pass the inner width, and shifts rows by gravity. The addView overloads shown
 * wrap each incoming view in its own LinearLayout, so the children that are measured and laid out
 * are those wrappers. onMeasure pads the wrappers, adds up row widths and heights into the
 * measured size, and clears needsMeasure at the first wrap. onLayout sets needsMeasure again,
 * rebuilds the row lists from the measured sizes and then places each child.
 */
package app.radio;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.ui.style.UiDimens;
import app.ui4.ButtonView;

/**
 * Lays out its children in rows, wrapping to a new row when the width is exceeded.
 * Margins of the children are taken into account.
 */
@SuppressWarnings("unused")
public class FlowLayout extends ViewGroup {

    /**
     * Parallel lists rebuilt on every onLayout. Entry i of rows, rowHeights and rowOffsets
     * describes the same row: its visible children, its tallest child height including margins,
     * and its starting x including the left padding.
     */
    protected final List<List<View>> rows = new ArrayList<List<View>>();
    protected final List<Integer> rowHeights = new ArrayList<Integer>();
    protected final List<Integer> rowOffsets = new ArrayList<Integer>();
    // spacing within columns
    protected int verticalPadding = 0;
    /**
     * Both paddings start at UiDimens.lineInset in the three-argument constructor and are written
     * into each wrapper's padding during onMeasure, so they enlarge the wrappers' measured sizes
     * rather than acting as margins.
     */
    protected int horizontalPadding = 0;
    protected Context context;
    /**
     * Set by each onLayout and cleared by onMeasure at the first row overflow. While it is set,
     * children get verticalPadding on top as well; afterwards their top padding is 0.
     */
    protected boolean needsMeasure = false;
    /**
     * Defaults to top and leading edge, using START only where relative gravity constants exist.
     */
    protected int gravity = Gravity.TOP | (supportsRelativeGravity() ? Gravity.START : Gravity.LEFT);

    public FlowLayout(Context context) {
        this(context, null, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        horizontalPadding = verticalPadding = UiDimens.lineInset;
    }

    /**
     * Gravity.START and END exist from API level 14, so older devices fall back to LEFT.
     */
    private static boolean supportsRelativeGravity() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    protected FlowLayoutParams generateDefaultLayoutParams() {
        // In onMeasure a MATCH_PARENT width makes a child as wide as the inner width minus its
        // margins, which leaves no room for another child beside it.
        return new FlowLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Wraps the view in a WRAP_CONTENT LinearLayout with CENTER_VERTICAL gravity and appends it,
     * because index -1 means the end. Unlike the indexed overload, it never widens ButtonView or
     * HorizontalGroupLayout children.
     */
    @Override
    public void addView(View child) {

        final LinearLayout linearLayout = new LinearLayout(this.context);
        final FlowLayoutParams layoutParams = new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT,
                FlowLayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(child);

        super.addView(linearLayout, -1);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * Works in two passes over sizes already measured: the first groups visible children into
     * rows, and the second places them. Widths are not measured again, so onMeasure must have run
     * first.
     */
    @Override
    @SuppressWarnings("checkstyle:InnerAssignment")
    protected void onLayout(boolean arg0, int left, int top, int right, int bottom) {
        needsMeasure = true;

        // The lists are fields, so without clearing them the previous layout's rows would be
        // placed again.
        rows.clear();
        rowHeights.clear();
        rowOffsets.clear();

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        int currentRowSize = 0;
        int currentRowHeight = 0;
        float childXOffsetMultiplier = 0;
        int childYOffset = 0; // y offset from top
        int childXOffset = 0; // x offset from the left

        childYOffset += getPaddingTop();

        List<View> currentRow = new ArrayList<View>();

        // The mask drops the relative flag, so START is handled as LEFT and END as RIGHT
        // regardless of layout direction. Any other value keeps the multiplier at 0.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                childXOffsetMultiplier = 0f;
                break;
            case Gravity.CENTER_HORIZONTAL:
                childXOffsetMultiplier = 0.5f;
                break;
            case Gravity.RIGHT:
                childXOffsetMultiplier = 1f;
                break;
        }

        // determine row width and height so we can position the children within the row correctly.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View nextChild = getChildAt(i);
            if (nextChild.getVisibility() == GONE) {
                continue;
            }
            FlowLayoutParams lp = (FlowLayoutParams) nextChild.getLayoutParams();

            int childWidth = nextChild.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = nextChild.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
            // Example: an inner width of 300 with children 120, 120 and 100 wide gives rows [120,
            // 120] and [100]. A first child wider than 300 still closes the empty current row,
            // which adds a row with no views and height 0.
            if (currentRowSize + childWidth > width) {
                // the current row can't hold the next view
                // set the height and offset of this row
                rowHeights.add(currentRowHeight);
                // The row's free space times the multiplier gives its start. With a 300 inner
                // width, a 240-wide row and CENTER_HORIZONTAL, this is 60 × 0.5 = 30 plus the left
                // padding.
                rowOffsets.add((int) ((width - currentRowSize) * childXOffsetMultiplier) + getPaddingLeft());
                // and reset the row params
                currentRowSize = 0;
                childYOffset += currentRowHeight;
                rows.add(currentRow);
                currentRow = new ArrayList<View>();
                currentRowHeight = 0;
            }
            currentRowSize += childWidth;
            currentRowHeight = Math.max(currentRowHeight, childHeight);
            currentRow.add(nextChild);
        }
        // The last row never reaches the overflow branch, so it is recorded here. With no visible
        // children this is one empty row of height 0.
        rowHeights.add(currentRowHeight);
        rows.add(currentRow);
        rowOffsets.add((int) ((width - currentRowSize) * childXOffsetMultiplier) + getPaddingLeft());

        int totalHeight = childYOffset + currentRowHeight;
        int extraYOffset = 0;

        // Offset rows for reverse / vertically centered gravity.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // For a height of 500 and a content bottom of 300, CENTER_VERTICAL gives an offset
                // of 100 and BOTTOM gives 200. Content taller than the view makes the offset
                // negative and moves the rows up.
                extraYOffset = (height - totalHeight) / 2;
                break;
            case Gravity.BOTTOM:
                extraYOffset = height - totalHeight;
                break;
        }


        int rowCount = rows.size();
        // Reset so the second pass walks the rows from the top again.
        childYOffset = getPaddingTop();

        for (int i = 0; i < rowCount; ++i) {
            currentRowHeight = rowHeights.get(i);
            currentRow = rows.get(i);
            childXOffset = rowOffsets.get(i);

            int numberOfViewsInRow = currentRow.size();

            // layout the views in the row
            for (int j = 0; j < numberOfViewsInRow; j++) {
                View nextChild = currentRow.get(j);
                if (nextChild.getVisibility() == GONE) {
                    continue;
                }

                FlowLayoutParams lp = (FlowLayoutParams) nextChild.getLayoutParams();

                // A MATCH_PARENT-height child is measured again so that it spans its row's height
                // minus its vertical margins. Any negative lp.width other than the two constants
                // is treated like WRAP_CONTENT.
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    int widthSpec;
                    switch (lp.width) {
                        case FlowLayoutParams.MATCH_PARENT:
                            widthSpec = MeasureSpec.makeMeasureSpec(currentRowSize, MeasureSpec.EXACTLY);
                            break;
                        case FlowLayoutParams.WRAP_CONTENT:
                            widthSpec = MeasureSpec.makeMeasureSpec(currentRowSize, MeasureSpec.AT_MOST);
                            break;
                        default:
                            widthSpec = lp.width < 0
                                    ? MeasureSpec.makeMeasureSpec(currentRowSize, MeasureSpec.AT_MOST)
                                    : MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                    }
                    nextChild.measure(widthSpec, MeasureSpec.makeMeasureSpec(currentRowHeight -
                            lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
                }
                int childWidth = nextChild.getMeasuredWidth();
                int childHeight = nextChild.getMeasuredHeight();
                int childTopOffset = 0;
                // Gravity.isVertical is false for the default -1, so such children stay at the row
                // top. The switch then matches exact values only, so a combination such as
                // BOTTOM|LEFT also stays at the top. Example: row height 60, child height 40, no
                // margins and CENTER_VERTICAL give an offset of 10.
                if (Gravity.isVertical(lp.gravity)) {
                    switch (lp.gravity) {
                        case Gravity.CENTER_VERTICAL:
                        case Gravity.CENTER:
                            childTopOffset = (currentRowHeight - childHeight - lp.topMargin - lp.bottomMargin) / 2;
                            break;
                        case Gravity.BOTTOM:
                            childTopOffset = currentRowHeight - childHeight - lp.topMargin - lp.bottomMargin;
                            break;
                    }
                }
                nextChild.layout(childXOffset + lp.leftMargin,
                        childYOffset + extraYOffset + lp.topMargin + childTopOffset,
                        childXOffset + lp.leftMargin + childWidth,
                        childYOffset + extraYOffset + lp.topMargin + childTopOffset + childHeight);


                // increase the x offset for the next views in this row
                childXOffset += childWidth + lp.leftMargin + lp.rightMargin;
            }

            // increase the y offset for the next row
            childYOffset += currentRowHeight;
        }
    }

    /**
     * Each child is padded and then measured from its own FlowLayoutParams, and row widths and
     * heights are added up into the reported size. A GONE child is skipped, except that when it is
     * last it still closes the final row.
     */
    @Override
    @SuppressWarnings("checkstyle:InnerAssignment")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the width has padding removed; the height bound passed to AT_MOST children is the
        // full spec size.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int growHeight = getPaddingTop() + getPaddingBottom();
        int growWidth = 0;
        int rowWidth = 0;
        int rowHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (needsMeasure) {
                // Add padding between columns
                if (i != childCount - 1) {
                    // Only the last child gets right padding, so neighbours are separated by a
                    // single horizontalPadding.
                    child.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
                } else {
                    child.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                }
            } else {
                if (i != childCount - 1) {
                    child.setPadding(horizontalPadding, 0, 0, verticalPadding);
                } else {
                    child.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
                }
            }

            // Keep track of the last child
            boolean lastChild = (i == childCount - 1);
            if (child.getVisibility() == GONE) {
                // Make sure the last invisible child will also check the width/height variables set in previous loops
                if (lastChild) {
                    growWidth = Math.max(growWidth, rowWidth);
                    growHeight += rowHeight;
                }
                continue;
            }
            int oldX = rowWidth;
            // Its result is overwritten by the child.measure call below, whose specs come from the
            // child's own params.
            measureChildWithMargins(child, widthMeasureSpec, rowWidth, heightMeasureSpec, growHeight);
            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            int childWidthMeasureSpec;
            int childWidth;
            // MATCH_PARENT takes exactly the inner width minus margins, and a fixed width is
            // exact. WRAP_CONTENT may use up to the whole inner width, without subtracting
            // margins.
            if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidth = width - (lp.leftMargin + lp.rightMargin);
                childWidthMeasureSpec = MeasureSpec.EXACTLY;
            } else if (lp.width >= 0) {
                childWidth = lp.width;
                childWidthMeasureSpec = MeasureSpec.EXACTLY;
            } else {
                childWidth = width;
                childWidthMeasureSpec = MeasureSpec.AT_MOST;
            }
            int childHeightMeasureSpec;
            int childHeight;
            // A fixed height is exact. Otherwise the parent height is an upper bound, unless the
            // parent's height is UNSPECIFIED, in which case the child measures freely.
            if (lp.height >= 0) {
                childHeight = lp.height;
                childHeightMeasureSpec = MeasureSpec.EXACTLY;
            } else if (heightMode != MeasureSpec.UNSPECIFIED) {
                childHeight = height;
                childHeightMeasureSpec = MeasureSpec.AT_MOST;
            } else {
                childHeight = 0;
                childHeightMeasureSpec = MeasureSpec.UNSPECIFIED;
            }

            child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMeasureSpec),
                    MeasureSpec.makeMeasureSpec(childHeight, childHeightMeasureSpec));
            int extraWidth = lp.leftMargin + lp.rightMargin;
            int fullChildWidth = child.getMeasuredWidth() + extraWidth;

            rowWidth = oldX + fullChildWidth;
            // On the first overflow while needsMeasure is set, the flag is cleared, rowWidth is
            // restored and i is decremented. The same child is then processed again with top
            // padding 0 before it wraps, while children measured earlier in this pass keep their
            // top padding.
            if (rowWidth > width) {
                if (needsMeasure) {
                    needsMeasure = false;
                    rowWidth = oldX;
                    i--;
                    continue;
                }
                // Closing a row adds its width to the widest-row check and its height to the
                // total, and the overflowing child starts the new row. Example: width 300 and
                // children 120, 120 and 100 wide and 40 tall end with growWidth 240 and growHeight
                // 80 plus the vertical padding.
                growWidth = Math.max(growWidth, oldX);
                growHeight += rowHeight;
                rowHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
                oldX = 0;
                rowWidth = fullChildWidth + oldX;
            } else {
                rowHeight = Math.max(rowHeight, lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);
            }

            // New line case
            if (lastChild) {
                growWidth = Math.max(growWidth, rowWidth);
                growHeight += rowHeight;
            }
        }
        // Horizontal padding is added only here; vertical padding was the starting value of
        // growHeight.
        growWidth += getPaddingLeft() + getPaddingRight();
        // An EXACTLY width or height is taken unchanged.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : growWidth, 
                heightMode == MeasureSpec.EXACTLY ? height : growHeight);
    }

    /**
     * Sets the gravity to be used for all children laid out in this layout.
     *
     * @param gravity The new gravity; see {@link Gravity} for a description of possible values
     */
    public void setGravity(int gravity) {
        // Missing horizontal bits become START, or LEFT before API 14, and missing vertical bits
        // become TOP, so CENTER_VERTICAL is stored as CENTER_VERTICAL|START. The comparison uses
        // the value as passed, before these defaults are added.
        if (this.gravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= supportsRelativeGravity() ? Gravity.START : Gravity.LEFT;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;
            requestLayout();
        }
    }

    @Override
    public void addView(View child, int index) {
        final LinearLayout linearLayout = new LinearLayout(this.context);
        final FlowLayoutParams layoutParams;
        // ButtonView and HorizontalGroupLayout get a MATCH_PARENT-wide wrapper, which onMeasure
        // sizes to the whole inner width, so nothing fits beside them.
        if (child instanceof ButtonView || child instanceof HorizontalGroupLayout) {
            layoutParams = new FlowLayoutParams(FlowLayoutParams.MATCH_PARENT,
                    FlowLayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT,
                    FlowLayoutParams.WRAP_CONTENT);
        }
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(child);

        super.addView(linearLayout, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        // The inherited overload builds new params for the wrapper from
        // generateDefaultLayoutParams, carrying the given width and height.
        final LinearLayout linearLayout = new LinearLayout(this.context);

        final FlowLayoutParams layoutParams = new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT,
                FlowLayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(child);
        super.addView(linearLayout, width, height);
    }

    /**
     * FlowLayout layout parameters added to a child of this layout.
     */
    public static class FlowLayoutParams extends MarginLayoutParams {
        /**
         * Gravity of the associated View within its row.
         */
        public int gravity = -1;

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Copies only width and height; margins start at 0 and gravity stays -1.
         */
        public FlowLayoutParams(LayoutParams source) {
            super(source);
        }
    }

}
