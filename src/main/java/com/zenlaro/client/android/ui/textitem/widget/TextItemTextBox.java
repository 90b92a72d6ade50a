/*
 * A multi-line text box that can show an action icon at its right edge and runs that icon's action
 * when touched. configure sets the layout, the icon and the touch and key listeners, and it must
 * run before updateWith, which relies on the text watcher it registers. Touching the icon calls
 * performAction, which validates the trimmed text and then starts the barcode scanner, opens a
 * share chooser or clears the box. A scan result comes back through onResult. Focus loss and
 * delayed invalid updates report the text to the SelectionListener.
 */
package com.zenlaro.client.android.ui.textitem.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.scanning.BarcodeScanner;
import com.zenlaro.client.android.scanning.ScanCallback;
import com.zenlaro.client.android.scanning.ScanException;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;

import app.ui.helpers.EditTextUtils;
import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;

import app.radio.SelectionListener;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;

import screen.Refreshable;

import app.ui.style.ViewFactory;

import app.util.StringUtil;

public class TextItemTextBox extends ValidatedEditText implements ScanCallback {

    private int maxLength = Integer.MAX_VALUE;

    private SelectionListener valueListener;
    private boolean notifyOnBlur = false;
    private boolean consumeEvent = false;
    /**
     * Caret position captured just before each text change; updateWith restores it after replacing
     * the text.
     */
    private int selectionStart;
    private int maxLineCount;
    /**
     * The right compound drawable currently shown, as recorded by setCompoundDrawables; the touch
     * hit test reads it.
     */
    private Drawable rightDrawable;
    private Drawable actionDrawable;
    /**
     * Extra pixels of tolerance on every side of the icon hit box.
     */
    private int touchSlop = 5;
    private byte actionType = 0;
    private ValueSource itemContext;
    protected boolean scanOnly;

    public TextItemTextBox(Context context) {
        super(context);
    }

    public TextItemTextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyRightDrawable() {
        // Goes through the setCompoundDrawables override so rightDrawable is updated too; a null
        // actionDrawable leaves the current drawables as they are.
        if (actionDrawable != null) {
            setCompoundDrawables(null, null, actionDrawable, null);
        }
    }

    private void applyInputType(boolean multiLineInput, int size, boolean editable) {
        ViewUtils.setBackgroundDrawable(this, ViewFactory.createTextFieldDrawable(theme, multiLineInput, size, editable));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        selectionStart = getSelectionStart();
    }

    @Override
    public void refresh() {
        // Waits 200 ms, then focuses the box and shows the keyboard if needed.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestFocus();
                KeyboardHelper.showKeyboardIfNeeded(TextItemTextBox.this, (byte) 0);
            }
        }, 200);
    }

    @Override
    public void onResult(String result) {
        // The scanned text replaces the content, and all of it is selected so that typing
        // overwrites it.
        setText(result);
        selectAll();
    }

    @Override
    public void onResultWithImage(String s, Bitmap bitmap) {

    }

    @Override
    protected void clearCompoundDrawables() {
        // Posted, so the icon and rightDrawable clear on a later pass of the UI thread, not during
        // the call.
        post(new Runnable() {
            @Override
            public void run() {
                setCompoundDrawables(null, null, null, null);
            }
        });
    }

    @Override
    public void onDelayedUpdate(boolean valid) {
        // All four conditions must hold for the listener to get the text. The index report below
        // runs on its own whenever the text is not blank and the view carries a tag_view_index
        // tag.
        if (valueListener != null && !valid && hasFocus() && notifyOnBlur) {
            valueListener.onItemSelected(this, getText().toString());
        }

        if (!StringUtil.isBlank(getText().toString())) {
            Integer view = (Integer) getTag(R.id.tag_view_index);
            if (view != null) {
                inputErrorCallback.onValueSelected(view);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Reports on every blur while a listener is set, whatever notifyOnBlur is. The caret is
        // moved to 0 first.
        if (!hasFocus && valueListener != null) {
            setSelection(0);
            valueListener.onItemSelected(this, getText().toString());
        }
    }

    public void configure(byte field, boolean multiline, boolean editable, String hintText, Color2 textColor, byte inputValidation,
                          Canvas2 canvas, ValueSource itemContext, boolean notifyValueOnBlur, Refreshable refreshable, int maxLineCount,
                          boolean multiLineInput, int size, byte actionType, String description, boolean ignored) {

        // Runs first, so the settings below override anything the superclass configured for
        // gravity, line count or listeners.
        super.configure(field, multiline, editable, hintText, textColor, inputValidation, refreshable, canvas, itemContext, description, ignored);

        this.itemContext = itemContext;
        this.setGravity(getGravity() | Gravity.TOP);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
        this.setSingleLine(false);
        // Max lines and lines use the same value, so the box keeps a fixed height of maxLineCount
        // lines.
        this.setMaxLines(maxLineCount);
        this.setLines(maxLineCount);
        this.maxLineCount = maxLineCount;
        this.notifyOnBlur = notifyValueOnBlur;
        this.actionType = actionType;
        applyInputType(multiLineInput, size, editable);
        ViewStyleHelper.setEditTextFocusable(this, editable);

        // Action type 0 means no icon; any other value builds one from the item context.
        if (this.actionType != 0) {
            actionDrawable = ViewStyleHelper.createImageDrawable(getContext(), itemContext, this.actionType);
            applyRightDrawable();
        }
        // Touches on the icon are always turned into a cancel after configure.
        setConsumeEvent(true);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The hit test runs only on ACTION_DOWN. Example: with an icon 47 px wide and
                // touchSlop 5, x must lie between getWidth() - 52 and getWidth() - paddingRight +
                // 5.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (rightDrawable != null) {
                        Rect bounds = rightDrawable.getBounds();
                        // The vertical test spans the padded content height, also widened by
                        // touchSlop.
                        if (x >= (getWidth() - bounds.width() - touchSlop) && x <= (getWidth() - getPaddingRight() + touchSlop) && y >= (getPaddingTop() - touchSlop) && y <= ((getHeight() - getPaddingBottom()) + touchSlop)) {
                            performAction();
                            if (consumeEvent) {

                                // Returning false passes the event on to the view's own touch
                                // handling as a cancel, so tapping the icon does not place the
                                // caret. This also skips the parent-intercept handling below.
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                return false;
                            }
                        }
                    }
                }
                // While focused, the parent is told not to steal the gesture, and is released on
                // ACTION_UP.
                if (hasFocus()) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both down and up, but a newline is inserted only on down,
                // so each press adds exactly one line break and the default Enter action never
                // runs.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        EditTextUtils.insertText("\n", TextItemTextBox.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void performAction() {

        // The trimmed text must pass validation for any action to run, clearing included; action
        // types 5 and other unlisted values do nothing after the check.
        String value = getText().toString().trim();

        if (!InputValidator.validate(value, validationType, true, null)) {
            return;
        }

        switch (actionType) {
            // action types 1 to 4 start the internal scanner, each with its own code type
            case 1:
            case 2:
            case 3:
            case 4:

                // Each of types 1 to 4 maps to one code type byte, passed as-is to the scanner
                // along with this box as the callback and the scanOnly flag.
                int codeTypes = 0;
                switch (actionType) {
                    case 1:
                        codeTypes = 22;
                        break;
                    case 2:
                        codeTypes = 23;
                        break;
                    case 3:
                        codeTypes = 24;
                        break;
                    case 4:
                        codeTypes = 25;
                        break;
                }
                try {
                    BarcodeScanner.getInstance().start(this, false, "", scanOnly, (byte) codeTypes);
                } catch (ScanException e) {
                }
                return;
            case 6:
                // Shares the trimmed text as plain text through a chooser started from the client
                // proxy's current activity.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                emailIntent.putExtra(Intent.EXTRA_TEXT, value);
                ZenlaroClientProxy.getInstance().getActivity().startActivity(Intent.createChooser(emailIntent, ""));
                return;
            case 7:
                // Clears the box and focuses it if it is not already focused.
                setText("");
                if (!isFocused()) {
                    requestFocus();
                }
                return;
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // The right drawable always replaces rightDrawable, which the touch test reads. A
        // null clears it.
        rightDrawable = right;
        if (right != null) {
            // Example: a 48×48 icon gets bounds 0..47, so bounds.width() is 47. Icons without a
            // positive intrinsic size keep their existing bounds.
            int intrinsicWidth = rightDrawable.getIntrinsicWidth();
            int intrinsicHeight = rightDrawable.getIntrinsicHeight();
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                rightDrawable.setBounds(0, 0, intrinsicWidth - 1, intrinsicHeight - 1);
            }
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setConsumeEvent(boolean consumeEvent) {
        this.consumeEvent = consumeEvent;
    }

    @Override
    public void setValueChangeListener(SelectionListener valueListener) {
        this.valueListener = valueListener;
    }

    public void updateWith(Color2 textColor, String textviewvalue, int maxLineCount, boolean editable, byte inputValidationType,
                           String hintText, int inputTextStyle, boolean multiLineInput, int size, Color2 textHintColor, byte actionType) {
        applyInputType(multiLineInput, size, editable);
        this.actionType = actionType;
        this.editable = editable;
        // setText fires beforeTextChanged through the watcher added in configure, so
        // selectionStart holds the caret from just before the replacement.
        setText(textviewvalue);
        setMaxLines(maxLineCount);
        setLines(maxLineCount);
        // Clamped to the new length. A caret at 10 with new text of length 4 ends at 4.
        setSelection(Math.min(selectionStart, length()));
        ViewStyleHelper.applyTextViewStyle(this, textColor);
        ViewStyleHelper.setEditTextFocusable(this, this.editable);
        ViewStyleHelper.setHintWithStyle(hintText, inputTextStyle, this, textHintColor);
        // A nonzero action type rebuilds the icon; type 0 removes any icon, but only after the
        // posted clear runs.
        if (this.actionType != 0) {
            actionDrawable = ViewStyleHelper.createImageDrawable(getContext(), itemContext, this.actionType);
            applyRightDrawable();
        } else {
            clearCompoundDrawables();
        }
    }


}
