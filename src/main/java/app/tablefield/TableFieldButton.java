/*
 * A table cell drawn as a compound button whose text, optional inline icon, padding, style and
 * focusability all depend on a selected flag. The constructor installs a state background and sets
 * the button as its own click and key listener, then delegates to updateState. updateState can be
 * called again to restyle the same view for new cell data. Clicks hide the keyboard and report the
 * cell to the table callback; only for a selected cell do they also pass a selection to the value
 * listener.
 */
package app.tablefield;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import accessibility.AccessibilityHelper;
import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.model2.Color2;
import app.radio.SelectionListener;
import app.tablefield.event.CellCallback;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui.style.FontSizes;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import screen.Refreshable;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

/**
 * Table field for editing table cells as buttons.
 */
public class TableFieldButton extends ZenlaroCompoundButton implements View.OnClickListener, View.OnKeyListener {

    private CellCallback tableFieldSelectListener;

    private SelectionListener valueChangeListener;

    /**
     * Most recent selected state passed in; it controls focusability, cursor visibility and
     * whether clicks reach the value listener.
     */
    private boolean selected;

    private long lastClickTime = 0;

    public TableFieldButton(Context context, Bitmap image, byte align, int[] textColor, Color2 backgroundColor, byte orientation, String text, Canvas2 canvas,
        Refreshable refreshable, boolean selected, int index, String accessibleText, boolean focus) {

        super(context);

        this.selected = selected;
        // create background
        ViewUtils.setBackgroundDrawable(this, ViewFactory.createColoredStateDrawable(align, textColor, selected));
        setOnClickListener(this);
        // Not focusable in touch mode, so a tap goes straight to onClick instead of first taking
        // focus.
        setFocusableInTouchMode(false);
        setOnKeyListener(this);
        updateState(image, align, textColor, backgroundColor, orientation, text, selected, index, accessibleText, focus);
    }

    /**
     * sets text, background and alignment.
     * <p>
     */
    public void updateState(Bitmap image, byte align, int[] textColor, Color2 backgroundColor, byte orientation, String text, boolean selected, int index,
        String accessibleText, boolean focus) {

        this.selected = selected;

        // add image if available
        if (image != null) {

            // With an icon, the top and bottom insets are halved (an inner inset of 10 gives a top
            // padding of 5). The text is replaced by a spannable carrying a bitmap drawable made
            // for the current selected state.
            setPadding(UiDimens.strokeInsetOuter, UiDimens.strokeInsetInner / 2, UiDimens.strokeInsetStart, UiDimens.strokeInsetEnd / 2);
            final CharSequence label = ViewTreeHelper.buildIconSpannable(text, ViewStyleHelper.createBitmapDrawable(image, selected), this);
            setText(label);
        } else {

            setPadding(UiDimens.strokeInsetOuter, UiDimens.strokeInsetInner, UiDimens.strokeInsetStart, UiDimens.strokeInsetEnd);
            setText(text);
        }

        setMinimumHeight(FontSizes.lineHeightBold);
        ViewStyleHelper.applyButtonStyleFull(TableFieldButton.this, align, textColor, backgroundColor, orientation, selected, index);
        // Only a selected cell can take focus or show a cursor; updating with selected false
        // removes both.
        setFocusable(selected);
        setCursorVisible(selected);

        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(this, this.selected, accessibleText, focus);
        }
    }

    @Override
    public void onClick(View v) {
        KeyboardHelper.hideKeyboard(v);
        if (tableFieldSelectListener != null) {
            // The table callback hears of every click, with false as its flag, before the
            // selection check.
            tableFieldSelectListener.onFocusChanged(this, false);
        }

        // The value listener is called only for a selected cell whose clicked view is a Button,
        // and it receives null instead of a value.
        if (v != null && v instanceof Button && selected) {
            if (valueChangeListener != null) {
                valueChangeListener.onItemSelected(v, null);
            }
        }
    }

    @Override
    public boolean onKey(final View v, int keyCode, final KeyEvent event) {
        // Returning false leaves every key event unconsumed, so the view's normal key handling
        // still runs.
        return false;
    }

    @Override
    public void setId(final int id) {
        super.setId(id);
    }

    public void setTableFieldSelectListener(CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }

    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }
}
