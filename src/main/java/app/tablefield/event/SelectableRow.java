package app.tablefield.event;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TableRow;

import app.ui.style.FontSizes;

/**
 * A table row that can be shown as selected.
 */
public class SelectableRow extends TableRow implements View.OnClickListener {

    /**
     * Selected color
     */
    private final int selectedColor;

    /**
     * Color used when not selected
     */
    private int baseColor;

    /**
     * If it has a color or transparent
     */
    private boolean hasBaseColor;

    /**
     * If this row is selected
     */
    private boolean selected = false;

    /**
     * Create the row
     *
     * @param context
     *            The context
     * @param initialSelection
     *            If this row is selected initially
     * @param selectedColor
     *            The color to show when selected
     * @param hasBaseColor
     *            If the base color is used when not selected
     * @param baseColor
     *            The base color to use when not selected
     * @param ignoreClicks
     *            If set, the row does not register itself as click listener
     */
    public SelectableRow(final Context context,
                         final boolean initialSelection,
                         final int selectedColor,
                         final boolean hasBaseColor,
                         final int baseColor,
                         final boolean ignoreClicks) {

        super(context);

        // hasBaseColor decides whether baseColor or transparent is used when the row is not
        // selected.
        this.hasBaseColor = hasBaseColor;
        this.selectedColor = selectedColor;
        this.baseColor = baseColor;
        // Must follow the color assignments, since the background is chosen from them.
        applySelection(initialSelection);

        // The row itself is not focusable; its children get the focus first.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setMinimumHeight(FontSizes.lineHeightBold);

        // onClick does nothing, so registering it only makes the row clickable.
        if (!ignoreClicks) {
            setOnClickListener(this);
        }

    }

    private void deselect() {
        selected = false;
        // Without a base color, the unselected row is transparent.
        setBackgroundColor(hasBaseColor ? baseColor : Color.TRANSPARENT);
        invalidate();
    }

    private void select() {
        selected = true;
        setBackgroundColor(selectedColor);
        invalidate();
    }

    /**
     * The current selection is reapplied so a new base color shows immediately. The selected color
     * stays fixed.
     */
    public void setColors(final boolean baseColorAvailable, final int baseColor) {
        this.hasBaseColor = baseColorAvailable;
        this.baseColor = baseColor;
        applySelection(selected);
    }

    /**
     * The background is always set, even when the state does not change.
     */
    public void applySelection(final boolean selected) {
        if (selected) {
            select();
        } else {
            deselect();
        }
    }

    /**
     * Returns this row's own flag. View.setSelected does not change it.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onClick(final View view) {
        // this method is intentionally empty
    }
}
