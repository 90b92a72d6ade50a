/*
 * A one-line input field that reports its own edit, focus and key events to a ViewEventListener.
 * The constructor stores the listeners, and configure must then bind the field through bindField
 * before use. Validation comes back two ways: onDelayedUpdate asks the ErrorTextProvider to
 * validate, and setValidationError stores a message and swaps the background.
 */
package com.zenlaro.client.android.ui.textitem.widget;

import android.content.Context;
import android.text.Editable;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import app.core2.ViewUtils;

import app.ui.fields.ComposingEditText;

import app.ui.helpers.KeyboardHelper;

import app.radio.SelectionListener;
import app.radio.ErrorTextProvider;
import app.radio.ViewEventListener;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;

import screen.Refreshable;

import app.util.StringUtil;

public class TextItemEditText2 extends ComposingEditText {

    /**
     * Text length at which afterTextChanged calls onViewRemoved; only an exact match counts.
     */
    private int maxLength;
    private boolean clearOnFocus;
    private int lineLimit;
    private ViewEventListener viewEventListener;
    private ErrorTextProvider stateListener;

    public TextItemEditText2(Context context, byte inputValidationType, boolean useAlternateStyle,
                             int maxLength, ViewEventListener viewEventListener, SelectionListener valueListener,
                             ErrorTextProvider stateListener) {
        super(context);
        this.validationType = inputValidationType;
        this.maxLength = maxLength;
        this.viewEventListener = viewEventListener;
        this.valueChangeListener = valueListener;
        this.stateListener = stateListener;
    }

    /**
     * Shared by onKey and onKeyUp so Enter acts the same on either path. Only the key-up of Enter
     * is consumed; everything else returns false and falls through to the superclass. Events with
     * no source class call onViewRemoved, and the rest go to KeyboardHelper with the inherited
     * keyHandler.
     */
    private boolean handleEnterKeyUp(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP
                && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getSource() == InputDevice.SOURCE_CLASS_NONE) {
                viewEventListener.onViewRemoved(this);
            } else {
                KeyboardHelper.handleKeyUp(this, event, keyHandler);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClearText() {
        viewEventListener.onViewSelected(this);
    }

    public void configure(byte field, boolean multiline, boolean editable, String hintText, Color2 textColor,
                          byte contentLength, boolean clearOnFocus, int lineLimit, boolean multiLineInput, Refreshable refreshable, Canvas2 canvas,
                          ValueSource itemContext, String description, boolean errorBindingOnBlur, boolean useAlternateStyle) {

        this.clearOnFocus = clearOnFocus;
        this.lineLimit = lineLimit;

        super.bindField(field, (byte) 0, multiline, editable, clearOnFocus, lineLimit, hintText, textColor,
                contentLength, multiLineInput, refreshable, canvas, itemContext, description, errorBindingOnBlur,
                useAlternateStyle, false);

        // Runs after bindField, so the view ends with one visible line whatever multiline or
        // lineLimit were passed.
        setLines(1);

        this.useAlternateStyle = useAlternateStyle;
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        // Checked after the superclass has handled the edit. A paste that takes the length from 3
        // to 12 with a limit of 10 skips the call.
        if (s.length() == maxLength) {
            viewEventListener.onViewRemoved(this);
        }
    }

    @Override
    public void onDelayedUpdate(boolean valid) {

        // Validation runs on every update. A null value is sent only when the text is invalid, the
        // view has focus and notifyChange is set.
        stateListener.validate();

        if (!valid) {
            if (hasFocus()) {
                if (notifyChange) {
                    valueChangeListener.onItemSelected(this, null);
                }
            }
        }
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only focus loss is reported, before the superclass sees the change.
        if (!hasFocus) {
            viewEventListener.onViewAdded(view);
        }
        super.onFocusChange(view, hasFocus);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (handleEnterKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKey(v, keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (handleEnterKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setValidationError(String errorMessage) {
        errorText = errorMessage;
        valid = StringUtil.isBlank(errorMessage);

        // Posted to the view's message queue, so the swap reads valid when it runs and uses the
        // latest value.
        post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setBackgroundDrawable(TextItemEditText2.this, valid ? validDrawable : invalidDrawable);
            }
        });
    }

    @Override
    public void onDeleteEmpty() {
    }

}
