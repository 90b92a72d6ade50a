/*
 * Arranges children left to right and wraps them into rows when the next one would pass the inner
 * width. Each added child is first wrapped in its own LinearLayout with CENTER_VERTICAL gravity.
 * Buttons and horizontal groups added with an index get a full-width wrapper, which gives them a
 * row to themselves. onMeasure sizes the wrappers and sets their padding: the first row gets only
 * a right inset, and later rows get top and right insets. onLayout then rebuilds the row lists and
 * places each child, shifting rows by the horizontal gravity and the whole block by the vertical
 * gravity.
 */
package app.ui2;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.radio.FlowLayout.FlowLayoutParams;
import app.radio.HorizontalGroupLayout;
import app.ui.style.UiDimens;
import app.ui4.ButtonView;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

	protected Context context;

	/**
	 * Gravity.START exists from API 14, so older devices fall back to LEFT.
	 */
	private static boolean supportsStartGravity() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	protected int gravity = (supportsStartGravity() ? Gravity.START : Gravity.LEFT) | Gravity.TOP;
	/**
	 * rows, rowHeights and rowOffsets are parallel lists, one entry per row, rebuilt on every
	 * onLayout pass.
	 */
	protected final List<List<View>> rows = new ArrayList<>();
	protected final List<Integer> rowHeights = new ArrayList<>();
	protected final List<Integer> rowOffsets = new ArrayList<>();
	/**
	 * Reset to true at the start of each measure and layout pass, and cleared in onMeasure once
	 * the first row overflows. Wrapper padding depends on it.
	 */
	protected boolean firstRowPending = true;

	public FlowLayout(Context context) {
		this(context, null);
		this.context = context;
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}
	
	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * onLayout and onMeasure cast every child's params to FlowLayoutParams, so XML and converted
	 * params are always turned into that type.
	 */
	@Override
	public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new FlowLayoutParams(getContext(), attrs);
	}

	@Override
	public FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return new FlowLayoutParams(lp);
	}

	@Override
	protected FlowLayoutParams generateDefaultLayoutParams() {
		// A child whose height is MATCH_PARENT is measured again in onLayout to fill its row's
		// height.
		return new FlowLayoutParams(FlowLayoutParams.MATCH_PARENT, FlowLayoutParams.MATCH_PARENT);
	}

	@Override
	public void addView(View child) {
		LinearLayout linearLayout = new LinearLayout(context);
		FlowLayoutParams lp = new FlowLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(lp);
		linearLayout.addView(child);
		// super.addView with an index goes to the ViewGroup version, so the wrapper is not wrapped
		// again.
		super.addView(linearLayout, -1);
	}

	@Override
	public void addView(View child, int index) {
		LinearLayout linearLayout = new LinearLayout(context);
		FlowLayoutParams lp;
		// Buttons and horizontal groups get a MATCH_PARENT wrapper, and onMeasure then gives it
		// the full inner width. The no-index addView always uses WRAP_CONTENT.
		if (child instanceof ButtonView || child instanceof HorizontalGroupLayout)
			lp = new FlowLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		else
			lp = new FlowLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(lp);
		linearLayout.addView(child);
		super.addView(linearLayout, index);
	}

	@Override
	public void addView(View child, int width, int height) {
		LinearLayout linearLayout = new LinearLayout(context);
		FlowLayoutParams lp = new FlowLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(lp);
		linearLayout.addView(child);
		// The wrapper is added with the given width and height.
		super.addView(linearLayout, width, height);
	}

	public int getGravity() {
		return gravity;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Clearing first keeps rows from earlier passes out of the lists.
		firstRowPending = true;
		rows.clear();
		rowHeights.clear();
		rowOffsets.clear();
		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		final int height = getHeight();

		int childTop = getPaddingTop();

		List<View> row = new ArrayList<>();
		final List<Integer> rowWidths = new ArrayList<>();
		float spaceXUnit = 0;
		int rowWidth = 0;
		int rowHeight = 0;

		// spaceXUnit is the share of a row's leftover width placed before it: 0 for left, 0.5 for
		// centre and 1 for right. Other values keep 0.
		final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		switch (horizontalGravity) {
			case Gravity.LEFT:
				spaceXUnit = 0.f;
				break;
			case Gravity.CENTER_HORIZONTAL:
				spaceXUnit = 0.5f;
				break;
			case Gravity.RIGHT:
				spaceXUnit = 1.0f;
				break;
		}

		// build rows
		for (int i = 0, count = getChildCount(); i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			final FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();
			final int childRow = child.getMeasuredWidth() + flp.leftMargin + flp.rightMargin;
			final int childColumn = child.getMeasuredHeight() + flp.bottomMargin + flp.topMargin;
			// The current row is closed before adding a child that would pass the inner width. If
			// the very first child is already too wide, an empty row of height 0 is recorded
			// before it.
			if (rowWidth + childRow > width) {
				rowHeights.add(rowHeight);
				rowWidths.add(rowWidth);
				rows.add(row);
				// For example, with an inner width of 300, a row width of 200 and centred gravity,
				// the row starts at paddingLeft + 50.
				rowOffsets.add(getPaddingLeft() + (int) ((width - rowWidth) * spaceXUnit));
				rowWidth = 0;
				childTop += rowHeight;
				rowHeight = 0;
				row = new ArrayList<>();
			}
			row.add(child);
			rowWidth += childRow;
			rowHeight = Math.max(rowHeight, childColumn);
		}
		// The last row is closed after the loop, so even with no visible children there is one row
		// of height 0.
		rowHeights.add(rowHeight);
		rowWidths.add(rowWidth);
		rows.add(row);
		rowOffsets.add(getPaddingLeft() + (int) ((width - rowWidth) * spaceXUnit));
		childTop += rowHeight;

		// vertical gravity
		final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		final int offsetY;
		// childTop now equals the top padding plus all row heights. For example, a height of 400
		// and a childTop of 300 give 50 when centred and 100 at the bottom. Content taller than
		// the view gives a negative offset.
		switch (verticalGravity) {
			case Gravity.CENTER_VERTICAL:
				offsetY = (height - childTop) / 2;
				break;
			case Gravity.BOTTOM:
				offsetY = height - childTop;
				break;
			default:
				offsetY = 0;
		}

		// render children
		final int rowCount = rows.size();
		childTop = getPaddingTop();
		for (int i = 0; i < rowCount; i++) {
			final int rowHeightY = rowHeights.get(i);
			row = rows.get(i);
			int offsetX = rowOffsets.get(i);
			for (int j = 0, count = row.size(); j < count; j++) {
				final View child = row.get(j);
				if (child.getVisibility() == GONE)
					continue;

				final FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();
				// MATCH_PARENT height children are measured again, exactly to the row height minus
				// their margins. A MATCH_PARENT width takes the whole row's summed width.
				if (flp.height == FlowLayoutParams.MATCH_PARENT) {
					int heightLimit = rowHeightY - flp.topMargin - flp.bottomMargin;

					int widthSpec;
					int widthLimit;
					if (flp.width == FlowLayoutParams.MATCH_PARENT) {
						widthSpec = MeasureSpec.EXACTLY;
						widthLimit = rowWidths.get(i);
					} else if (flp.width >= 0) {
						widthSpec = MeasureSpec.EXACTLY;
						widthLimit = flp.width;
					} else {
						widthSpec = MeasureSpec.AT_MOST;
						widthLimit = rowWidths.get(i);
					}

					child.measure(MeasureSpec.makeMeasureSpec(widthLimit, widthSpec), MeasureSpec.makeMeasureSpec(heightLimit, MeasureSpec.EXACTLY));
				}

				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();
				int leftPos = offsetX;
				int topPos = childTop;

				int gravityAlign = 0;
				// The switch matches only exact CENTER, CENTER_VERTICAL or BOTTOM values. A
				// combined value such as CENTER_VERTICAL|LEFT keeps an offset of 0 and sits at the
				// row top. For example, a row of 60 and a child of 40 without margins give 10 when
				// centred.
				if (Gravity.isVertical(flp.gravity)) {
					switch (flp.gravity) {
						case Gravity.CENTER:
						case Gravity.CENTER_VERTICAL:
							gravityAlign = (rowHeightY - childHeight - flp.topMargin - flp.bottomMargin) / 2;
							break;
						case Gravity.BOTTOM:
							gravityAlign = rowHeightY - childHeight - flp.topMargin - flp.bottomMargin;
							break;
					}
				}

				// apply vertical gravity
				leftPos += flp.leftMargin;
				// offsetY shifts every row by the same amount, which applies the layout's own
				// vertical gravity.
				topPos += flp.topMargin + gravityAlign + offsetY;
				child.layout(leftPos, topPos, leftPos + childWidth, topPos + childHeight);
				// The next child starts after this one's width and both horizontal margins.
				offsetX += childWidth + flp.leftMargin + flp.rightMargin;
			}
			childTop += rowHeightY;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sets a default measured size, which setMeasuredDimension replaces at the
		// end.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		firstRowPending = true;

		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// childTop starts with both vertical paddings and gathers the row heights, which gives the
		// wrap-content height.
		int childTop = getPaddingTop() + getPaddingBottom();
		int childHeight = 0;
		int rowWidth = 0;
		int rowMaxWidth = 0;

		int child = 0;
		int childCount = getChildCount();
		while (child < childCount) {
			View c = getChildAt(child);
			// Padding depends on the row, so a child that overflows the first row is measured
			// again below with the later-row padding.
			if(firstRowPending) {
				c.setPadding(0, 0, UiDimens.lineInset, 0);
			} else {
				int p = UiDimens.lineInset;
				c.setPadding(0, p, p, 0);
			}
			boolean lastChild = child == childCount - 1;
			if (c.getVisibility() == GONE) {
				if (lastChild) { // add row bottom
					rowMaxWidth = Math.max(rowMaxWidth, rowWidth);
					childTop += childHeight;
				}
			} else {

				int previousRowWidth = rowWidth;
				// The child is measured twice here; the second measure below, with this layout's
				// own specs, decides the size that is used.
				measureChildWithMargins(c, widthMeasureSpec, rowWidth, heightMeasureSpec, childTop);
				final FlowLayoutParams flp = (FlowLayoutParams) c.getLayoutParams();
				int childWidth = flp.width;
				int childWidthMode;
				int widthLimit;
				// MATCH_PARENT takes the full inner width minus margins, so such a child fills a
				// row alone.
				if (childWidth == FlowLayoutParams.MATCH_PARENT) {
					childWidthMode = MeasureSpec.EXACTLY;
					widthLimit = width - (flp.leftMargin + flp.rightMargin);
				} else if (childWidth >= 0) {
					childWidthMode = MeasureSpec.EXACTLY;
					widthLimit = flp.width;
				} else {
					childWidthMode = MeasureSpec.AT_MOST;
					widthLimit = width;
				}

				int childHeightMode;
				int heightLimit;
				// A fixed height is exact, an UNSPECIFIED parent passes UNSPECIFIED on, and
				// otherwise the parent height is the upper bound.
				if (flp.height >= 0) {
					childHeightMode = MeasureSpec.EXACTLY;
					heightLimit = flp.height;
				} else if (heightMode == MeasureSpec.UNSPECIFIED) {
					childHeightMode = MeasureSpec.UNSPECIFIED;
					heightLimit = 0;
				} else {
					childHeightMode = MeasureSpec.AT_MOST;
					heightLimit = height;
				}

				c.measure(MeasureSpec.makeMeasureSpec(widthLimit, childWidthMode), MeasureSpec.makeMeasureSpec(heightLimit, childHeightMode));

				final int cw = c.getMeasuredWidth() + flp.leftMargin + flp.rightMargin;
				final int ch = c.getMeasuredHeight() + flp.topMargin + flp.bottomMargin;

				rowWidth += cw;
				// The child before an overflowing one loses its right inset, so a row's last item
				// has no trailing gap.
				if(rowWidth > width && child > 0) {
					View vc = getChildAt(child - 1);
					vc.setPadding(vc.getPaddingLeft(), vc.getPaddingTop(), 0, vc.getPaddingBottom());
				}
				// For example, with an inner width of 300 and children 120 wide, the third reaches
				// 360. On the first row it is re-measured with top padding, rowWidth goes back to
				// 240, and the second try starts a new row with rowWidth 120.
				if (rowWidth > width) { // develop new row
					// continue skips child++, and rowWidth is rolled back so the width is not
					// counted twice. This happens only once per measure pass.
					if(firstRowPending) {
						// measure the same child again with the padding of the following rows
						firstRowPending = false;
						rowWidth = previousRowWidth;
						continue;
					}
					rowMaxWidth = Math.max(rowMaxWidth, previousRowWidth);
					childTop += childHeight; // top position of new row
					childHeight = ch; // pre-size new height to first child's height
					rowWidth = cw; // pre-size new width to first child's width
				} else {
					childHeight = Math.max(childHeight, ch); // max row child height
				}

				// The last child closes the final row even if it is GONE, so that row's height and
				// width are still counted.
				if (lastChild) { // add row bottom
					rowMaxWidth = Math.max(rowMaxWidth, rowWidth);
					childTop += childHeight;
				}
			}
			child++;
		}

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		rowMaxWidth += horizontalPadding; // add left and right padding
		// Under EXACTLY the spec width is used; otherwise the widest row plus horizontal padding
		// is used, without a clamp to the spec size.
		width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : rowMaxWidth;
		height = heightMode == MeasureSpec.EXACTLY ? height : childTop;
		setMeasuredDimension(width, height);
	}

	/**
	 * A missing horizontal part becomes start or left, and a missing vertical part becomes top.
	 * The comparison happens before this filling, and a layout is requested only when the value
	 * differs.
	 */
	public void setGravity(int gravity) {
		if (this.gravity != gravity) {
			if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
				gravity |= supportsStartGravity() ? Gravity.START : Gravity.LEFT;
			}
			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.TOP;
			}
			this.gravity = gravity;
			requestLayout();
		}
	}
	
}
