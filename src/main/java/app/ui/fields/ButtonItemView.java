/*
 * Renders a styled compound button whose clicks and center or sideways D-pad keys report to a
 * SelectionListener, while Enter goes to a Refreshable key handler. The clickable flag is the
 * shared gate: applyStyle sets it from active, and it decides focusability and whether onClick
 * does anything, so restyling with active false disables the button without removing its
 * listeners.
 */
package app.ui.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import accessibility.AccessibilityHelper;
import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.model2.Color2;
import app.radio.SelectionListener;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui.style.FontSizes;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import screen.Refreshable;

public class ButtonItemView extends ZenlaroCompoundButton implements View.OnClickListener, View.OnKeyListener {

    private SelectionListener listener;

    private boolean clickable;
    private Refreshable keyHandler;

    public ButtonItemView(Context ctx, Bitmap icon, byte style, int[] roundingMode, Color2 color, byte horizontalAlign,
                          String text, Canvas2 canvas, Refreshable keyHandler, boolean active, int widthPx, String accessibilityText, boolean checked) {
        super(ctx);
        // clickable must be set before the background is built, because the state drawable is
        // created from it; applyStyle then sets it again to the same value.
        clickable = active;
        ViewUtils.setBackgroundDrawable(this, ViewFactory.createColoredStateDrawable(style, roundingMode, clickable));
        setOnClickListener(this);
        applyStyle(icon, style, roundingMode, color, horizontalAlign, text, active, widthPx, accessibilityText, checked);
        setFocusableInTouchMode(false);
        setOnKeyListener(this);
        this.keyHandler = keyHandler;
    }

    public void applyStyle(Bitmap icon, byte style, int[] roundingMode, Color2 color, byte horizontalAlign,
                           String text, boolean active, int widthPx, String accessibilityText, boolean checked) {
        clickable = active;
        setPadding(UiDimens.buttonPaddingHorizontal, UiDimens.buttonPaddingVertical, UiDimens.buttonPaddingHorizontal, UiDimens.buttonPaddingVertical);
        if (icon != null) {
            // With an icon, text and icon become one Spannable, and the icon drawable is also
            // built from clickable.
            Spannable textWithIcon = ViewTreeHelper.buildIconSpannable(text, ViewStyleHelper.createBitmapDrawable(icon, clickable), this);
            setText(textWithIcon);
        } else {
            setText(text);
        }
        setMinimumHeight(FontSizes.lineHeightBold);
        ViewStyleHelper.applyButtonStyleFull(this, style, roundingMode, color, horizontalAlign, clickable, widthPx);
        setFocusable(clickable);
        setCursorVisible(clickable);
        // The description is set only when accessibility is on at styling time, and it is not
        // refreshed until applyStyle runs again.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(this, clickable, accessibilityText, checked);
        }
    }

    @Override
    public void onClick(final View v) {
        // Only Button instances pass, and only while clickable; the listener always receives null
        // as the value.
        if (v != null && v instanceof Button && clickable) {
            KeyboardHelper.hideCurrentKeyboard();
            // Taking focus and then clearing it pulls focus away from whatever field held it
            // before the listener runs.
            requestFocus();
            requestFocusFromTouch();
            clearFocus();
            if (listener != null) {
                listener.onItemSelected(v, null);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Pass the Enter key to the key handler; D-pad keys act as a click
        if (v.isInTouchMode()) {
            // In touch mode no key is consumed, so default handling runs.
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Returning true consumes left and right, so these keys click instead of moving
                // focus sideways.
                onClick(v);
                return true;
            case KeyEvent.KEYCODE_ENTER:
                return KeyboardHelper.handleKeyUp(v, event, keyHandler);
            default:
                return false;
        }
    }

    @Override
    public void setId(int id) {
        super.setId(id);
    }

    public void setValueChangeListener(SelectionListener listener) {
        this.listener = listener;
    }
}
