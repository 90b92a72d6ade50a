/*
 * Acts as a table column header that can sort: it holds a sort icon and a text label that are
 * looked up once the layout has been inflated. bind applies colours, text, padding, the sort state
 * and accessibility labels. A click on the header, its icon or its label sends the column index
 * and the current direction to each registered SelectionListener, unless the column cannot be
 * sorted. updateSortIcon picks a bitmap from the ValueSource based on sortable, sorted and
 * ascending. When text does not wrap, a layout listener shortens the label to fit its width once.
 * onFinishInflate has to run before bind, because bind uses the label and icon that bindViews
 * finds.
 */
package com.zenlaro.client.android.ui.table;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.icon.IconSize;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.tablefield.event.SelectionListener;
import app.ui.helpers.TextEllipsizer;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Column Header for TableView
 */
public class TableColumnHeader extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Listeners are called in the order they were added; adding the same listener twice makes it
     * receive each notification twice.
     */
    private final List<SelectionListener> sortListeners = new ArrayList<>();
    private ImageView sortIcon;
    private TextView label;
    private boolean sorted;
    private boolean sortable = true;
    private boolean ascending = true;
    private ValueSource sortIcons;
    private int columnIndex;
    /**
     * Read by the layout listener from bindViews when layout happens, so the value bind stores
     * decides whether ellipsizing runs.
     */
    private boolean wrapText;

    public TableColumnHeader(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false leaves the event to normal handling, so clicks still reach onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Marks the column as sorted but neither flips ascending nor refreshes the icon; listeners get
     * the current direction, and the icon changes only through setSorted or setSortOrder.
     */
    private void requestSort() {
        sorted = true;
        for (SelectionListener listener : sortListeners)
            listener.onSelectionChanged(columnIndex, ascending);
    }

    /**
     * Not sortable gives no image; when sortable, sorted picks the ascending or descending icon
     * and unsorted picks the unsorted icon. The ValueSource has to supply Bitmap objects, or the
     * cast throws ClassCastException.
     */
    private void updateSortIcon() {
        if (!sortable)
            sortIcon.setImageBitmap(null);
        else {
            if (sorted) {
                if (ascending)
                    sortIcon.setImageBitmap((Bitmap) sortIcons.getAscendingIcon());
                else
                    sortIcon.setImageBitmap((Bitmap) sortIcons.getDescendingIcon());
            } else {
                sortIcon.setImageBitmap((Bitmap) sortIcons.getUnsortedIcon());
            }
        }
    }

    private void bindViews() {
        sortIcon = (ImageView) findViewById(R.id.TableSortIcon);
        label = (TextView) findViewById(R.id.TableColumnHeaderLabel);
        // The bottom padding set here stays, because bind later replaces only the left and right
        // padding and keeps the top and bottom.
        label.setPadding(UiDimens.strokeInsetOuter, label.getPaddingTop(), UiDimens.strokeInsetStart, UiDimens.strokeInsetEnd);
        label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!wrapText) {
                    // The listener removes itself only when text is not wrapping, so the fit check
                    // runs once; with wrapping it stays registered and does nothing.
                    ViewUtils.removeOnGlobalLayoutListener(label.getViewTreeObserver(), this);

                    // measure string to see if it fits
                    int labelWidth = label.getMeasuredWidth() - label.getPaddingLeft() - label.getPaddingRight();
                    String ellipsizedLabelText = TextEllipsizer.ellipsize(label, labelWidth);
                    // If the trimmed result is 3 characters or fewer, the full text is kept and
                    // the TextView's own end truncation is turned off.
                    if (ellipsizedLabelText.trim().length() < 4) {
                        // result string is becoming unreadable so don't ellipsize it ...
                        label.setEllipsize(null);
                    } else {
                        label.setText(ellipsizedLabelText);
                    }
                }
            }
        });
        // All three targets go to onClick, so a tap anywhere on the header asks for a sort.
        sortIcon.setOnClickListener(this);
        label.setOnClickListener(this);
        setOnClickListener(this);
    }

    /**
     * Register a selection listener for receiving sort notifications.
     *
     * @param listener the selection listener
     */
    public void addSortListener(final SelectionListener listener) {
        sortListeners.add(listener);
    }

    public void bind(final Canvas2 canvas, ValueSource sortIconsSource, final Color2 titleF, final byte align,
              final boolean sortable, boolean sorted, boolean sortOrder, final String text, final int index,
              int height, boolean wrapText) {
        setBackgroundColor(canvas.getBackgroundColor());
        setMinimumHeight(height);

        sortIcons = sortIconsSource;
        ViewStyleHelper.applyTextViewStyleAligned(label, titleF, align);
        label.setGravity(label.getGravity() | Gravity.CENTER_VERTICAL);
        label.setText(text);
        label.setMinimumHeight(height);
        columnIndex = index;
        this.sortable = sortable;

        int leftPadding;
        if (sortable)
            leftPadding = UiDimens.strokeInsetOuter + IconSize.sizeR2.scale(getContext().getResources().getDisplayMetrics().density);
        else
            leftPadding = UiDimens.strokeInsetOuter;

        int rightPadding;
        // With align 2 on a sortable column, the right padding matches the left.
        if (this.sortable && align == 2)
            rightPadding = leftPadding;
        else
            rightPadding = UiDimens.strokeInsetStart;

        label.setPadding(leftPadding, label.getPaddingTop(), rightPadding, label.getPaddingBottom());

        // Set before setSorted so that its single icon update already shows the new direction.
        ascending = sortOrder;
        setSorted(sorted);

        this.wrapText = wrapText;

        if (!wrapText) {
            label.setLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }

        // Set correct accessibility tags
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.makeAccessible(this);
            if (sortIcon != null)
                AccessibilityHelper.makeAccessible(sortIcon);
            if (label != null && !StringUtil.isBlank(text) && this.sortable) {
                // Combines the localized "table-sortby" text and the column text; this is set only
                // for sortable headers whose text is not blank.
                String accessabilityString = ZenlaroClientProxy.getInstance().getLocalizer().strip("table-sortby") + " " + text;
                AccessibilityHelper.setDescription(label, accessabilityString, false, true);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (!sortable)
            return;

        requestFocus();
        requestSort();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs here because the icon and label children exist only after inflation is finished.
        bindViews();
    }

    public void setSortOrder(boolean sortOrder) {
        ascending = sortOrder;
        updateSortIcon();
    }

    /**
     * Unlike setSortOrder, this also invalidates the header after updating the icon.
     */
    public void setSorted(boolean oriented) {
        this.sorted = oriented;
        updateSortIcon();
        invalidate();
    }
}
