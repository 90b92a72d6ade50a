/*
 * Configures a text field's input type, keyboard behaviour and validation state from a numeric
 * validation code, and reports values and errors to listeners. configure must run first, since it
 * sets the code, flags, theme and initial validity that the other methods read. Each text change
 * restarts a delayed message, so subclasses get onDelayedUpdate once typing pauses, and changes
 * made while the field is unfocused are posted to the value listener. Losing focus reports the
 * stored error or a missing required value through the error callback. refresh reclaims focus
 * after a short delay while the host notifier is paused.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import accessibility.AccessibilityHelper;

import app.radio.ErrorSource;
import app.radio.InputValidator;
import app.radio.MessageToast;
import screen.Refreshable;
import app.radio.SelectionListener;
import app.radio.ValueListener;
import app.codes.ByteCodeRules;
import app.core2.ZenlaroClientProxy;
import app.ui.util.SeparatorUtils;
import app.ui.helpers.EditTextUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.text2.TextCodec;
import app.ui5.PausableHandler;
import app.util.StringUtil;

import com.zenlaro.client.android.app.demo.R;

/**
 * Edit text with standardized input validation.
 */
public abstract class ValidatedEditText extends CustomEditText implements Refreshable,
        InputValidator, ErrorSource, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

    private final static String TAG = ValidatedEditText.class.getSimpleName();
    /**
     * Handles only message code 1, which calls onDelayedUpdate(false); afterTextChanged removes
     * and resends that message, so rapid edits collapse into one call.
     */
    protected final Handler delayHandler;
    /**
     * valid starts true and is recomputed by configure and setErrorText; required, editable and
     * the textual and numeric flags are set by configure.
     */
    protected boolean editable, valid = true, required,
            isTextual, isNumeric;
    protected Canvas2 theme;
    protected ValueListener inputErrorCallback;
    protected SelectionListener valueChangeListener;
    protected ValueSource themeStyle;
    private final int inputMode = 1;
    protected byte validationType, layoutMode;
    /**
     * The message reported while valid is false. Codes that set no message of their own in
     * configure keep whatever was stored before.
     */
    protected String errorText;
    protected Refreshable keyHandler;
    protected Color2 formatter;
    /**
     * Posted by refresh. It focuses the field and may show the keyboard if the field is not
     * focused, then always resumes the notifier that refresh paused.
     */
    Runnable focusRequest = new Runnable() {
        @Override
        public void run() {
            PausableHandler handler = ZenlaroClientProxy.getInstance().getHostActivity().getNotifier();

            if (!hasFocus()) {
                requestFocus();
                KeyboardHelper.showKeyboardIfNeeded(ValidatedEditText.this, validationType);
            }

            handler.setPaused(false);
        }
    };

    public ValidatedEditText(Context context) {
        // The given context is wrapped in the ThemeLight style before it reaches the base class,
        // so getContext() returns the wrapper.
        super(new ContextThemeWrapper(context, R.style.ThemeLight));

        delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        onDelayedUpdate(false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public ValidatedEditText(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.ThemeLight), attrs);

        delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        onDelayedUpdate(false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Called with false from delayHandler once typing has paused for KeyboardHelper.delayMs.
     */
    public abstract void onDelayedUpdate(boolean forceUpdate);

    /**
     * Runs only for editable fields whose window is not already in ADJUST_RESIZE. After 200 ms it
     * sets ADJUST_RESIZE and then ADJUST_PAN, so the window ends in pan mode and each later focus
     * gain repeats the switch.
     */
    private void adjustSoftInput(){
        if(isEditable() && ZenlaroClientProxy.getInstance().getActivity().
                getWindow().getAttributes().softInputMode!=WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE){
            postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ZenlaroClientProxy.getInstance().getActivity().
                                        getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                ZenlaroClientProxy.getInstance().
                                        getActivity().getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.
                                                SOFT_INPUT_ADJUST_PAN);
                            }
                        }
                    , 200);
        }
    }

    @Override
    public boolean hasError() {
        // Returns the valid flag itself, so true here means no error is recorded.
        return valid;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(final Editable s) {
        // Changes made without focus are reported on a later message. Focus is checked again at
        // that point, so a field that gains focus in between reports nothing.
        if(!hasFocus()){
            // Report the new value once the view is no longer focused
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if(!hasFocus()){
                        if(valueChangeListener!=null){
                            valueChangeListener.onItemSelected(ValidatedEditText.this,
                                    getText().toString());
                        }
                    }
                }
            });
        }
        // For separator codes, any separator in the text is replaced in place.
        if (ByteCodeRules.isSeparatorCode(validationType) && s != null) {
            String normalized = s.toString();
            if (normalized.indexOf(SeparatorUtils.getSeparator()) > -1) {
                // The watcher is detached around setText because setText would otherwise call
                // afterTextChanged again from inside this call. The cursor position is saved first
                // and restored afterwards.
                removeTextChangedListener(this);
                final int selection = getSelectionStart();
                setText(SeparatorUtils.replaceSeparator(getText().toString()));
                setSelection(selection);
                addTextChangedListener(this);
            }
        }

        // Debounce: any pending update is dropped and a new one scheduled, so typing "abc" quickly
        // yields a single onDelayedUpdate, delayMs after the "c".
        delayHandler.removeMessages(1);
        Message delayedMsg = Message.obtain(delayHandler, 1);
        delayHandler.sendMessageDelayed(delayedMsg, KeyboardHelper.delayMs);
    }

    @Override
    public boolean isInvalid() {
        // True only for a required field whose text is empty or blank; format errors are tracked
        // separately in valid.
        return required && StringUtil.isBlank(getText().toString());
    }

    @Override
    public void refresh() {
        // Pausing the notifier and removing any queued focusRequest means several refresh calls
        // within 200 ms lead to one focus attempt. focusRequest resumes the notifier when it runs.
        final PausableHandler handler = ZenlaroClientProxy.getInstance().
                getHostActivity().getNotifier();
        handler.setPaused(true);
        handler.removeCallbacks(focusRequest);
        handler.postDelayed(focusRequest, 200);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean result = super.dispatchKeyEventPreIme(event);

        // On devices where KeyboardHelper reports that no soft keyboard is needed, Back also hides
        // the keyboard 200 ms later. The base result is returned unchanged, so Back still does its
        // normal work.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !KeyboardHelper.needsSoftKeyboard(getContext())) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardHelper.hideKeyboard(ValidatedEditText.this);
                }
            }, 200);
        }

        return result;
    }

    /**
     * Width in pixels of the text's tight bounds, using this view's typeface and text size; an
     * empty string gives 0.
     */
    protected int measureTextWidth(String text) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(this.getTypeface());
        float fontSize = this.getTextSize();
        paint.setTextSize(fontSize);
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @Override
    public String getErrorText() {
        // Null whenever the field is valid, even if errorText holds a message.
        return (valid ? null : errorText);
    }

    public void configure(byte validationType, boolean required, boolean editable, String text,
                          Color2 formatter, byte layoutMode, Refreshable keyHandler, Canvas2 theme,
                          ValueSource themeStyle, String contenDescr, boolean contentAnnounce) {
        this.validationType = validationType;
        this.required = required;
        this.editable = editable;
        this.formatter = formatter;
        this.layoutMode = layoutMode;
        this.theme = theme;
        this.themeStyle = themeStyle;
        this.keyHandler = keyHandler;
        // Initial validity comes from the given text, not from any text already in the view.
        this.valid = app.ui.helpers.InputValidator.validate(text, validationType, editable, null);

        setEllipsize(TextUtils.TruncateAt.END);

        // The switch below runs after this call, so its input settings take effect over any
        // overlapping ones made here.
        EditTextUtils.applyInputType(this, this.validationType);
        final TextCodec localizer = ZenlaroClientProxy.getInstance().getLocalizer();

        // Every branch sets isTextual and isNumeric, but only some set errorText, so codes 7, 21,
        // 23 and 24 and any unknown code keep the previous message.
        switch (validationType) {
            case 1:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                errorText = localizer.strip("validation-error-email");
                isTextual = true;
                isNumeric = false;

                break;

            case 4:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                errorText = localizer.strip("validation-error-url");
                isTextual = true;
                isNumeric = false;
                break;

            case 2:
            case 35:
                EditTextUtils.setNumberInputType(this);
                errorText = localizer.strip("validation-error-numeric");
                isTextual = false;
                isNumeric = true;
                break;
            case 3:
                setInputType(InputType.TYPE_CLASS_PHONE);
                errorText = localizer.strip("validation-error-phonenumber");
                isTextual = true;
                isNumeric = false;
                break;
            case 21:
            case 24:
                EditTextUtils.setNumberInputType(this);
                isTextual = false;
                isNumeric = true;
                break;
            case 5:
                EditTextUtils.setDecimalInputType(this);
                if (KeyboardHelper.needsSoftKeyboard(getContext())) {
                    // With a soft keyboard, typing is limited to digits, dot, comma and minus.
                    setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
                }
                errorText = localizer.strip("validation-error-decimal");
                isTextual = false;
                isNumeric = true;
                break;
            case 7:
                // Read-only password fields are masked with the password transformation; editable
                // ones rely on the text password variation.
                if (!editable) {
                    setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    setTransformationMethod(PasswordTransformationMethod.getInstance() );
                } else {
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                isTextual = true;
                isNumeric = false;
                break;
            case 23:
            default:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                isTextual = true;
                isNumeric = false;
                break;
        }
        // The same maximum length is applied for every validation code.
        ViewStyleHelper.setMaxLength(this, 1023);
        setHighlightColor(theme.getHighlightColor());
        setSelectAllOnFocus(true);

        ViewStyleHelper.setEditTextStyleWithGravity(this, formatter, layoutMode);

        // For separator codes the incoming text is normalized first. In both branches setText is
        // skipped when the view already shows that text, so an unchanged value keeps the cursor
        // and fires no text watchers.
        if (ByteCodeRules.isSeparatorCode(this.validationType)) {
            String normalized = SeparatorUtils.replaceSeparator(text);
            if (!StringUtil.equalsNullSafe(this.getText().toString(), normalized)) {
                setText(normalized);
            }
        } else {
            if (!StringUtil.equalsNullSafe(this.getText().toString(), text)) {
                setText(text);
            }
        }

        // Read-only fields cannot take focus and get no key listener; editable ones route Enter
        // through onKey.
        if (!editable) {
            setFocusable(false);
            setFocusableInTouchMode(false);
        }
        else {
            setOnKeyListener(this);
        }

            // The accessibility description is set only while accessibility is enabled.
            if(AccessibilityHelper.isAccessibilityEnabled()){
                AccessibilityHelper.setDescription(this, editable, contenDescr, contentAnnounce);
            }

    }

    public boolean isEditable() {
        return editable;
    }

    protected void clearCompoundDrawables() {
        // Posted so the drawables are cleared after the current message rather than during it.
        post(new Runnable() {
            @Override
            public void run() {
               setCompoundDrawables(null, null, null, null);
            }
        });
    }

    public void cancelPendingUpdate() {
        delayHandler.removeMessages(1);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus, stored keyboard state 1 hides the keyboard, and state 2 shows it
        // except for numeric or read-only fields. Any other value leaves the keyboard as it is.
        if(v!=null && hasFocus) {
            Context c = getContext();

            switch (KeyboardHelper.getStoredKeyboardState(c)) {
                case 1:
                    KeyboardHelper.hideCurrentKeyboard();
                    break;
                case 2:
                    if (isNumeric || !editable) {
                        // no soft keyboard for numeric or non-editable fields
                        KeyboardHelper.hideCurrentKeyboard();
                    } else {
                        KeyboardHelper.showKeyboard(v);
                    }
                    break;
            }
            adjustSoftInput();
        } else if(!hasFocus){
            if (!valid && inputErrorCallback != null && !StringUtil.isBlank(errorText)) {
                // Report the current error text
                Integer viewIndex = (Integer) getTag(R.id.tag_view_index);
                if (viewIndex != null) {
                    inputErrorCallback.onValueChanged(viewIndex, errorText);
                }
            } else if (valid && inputErrorCallback != null && isInvalid()) {
                // Report a missing required input
                Integer viewIndex = (Integer) getTag(R.id.tag_view_index);
                if (viewIndex != null) {
                    inputErrorCallback.onValueChanged(viewIndex,
                            ZenlaroClientProxy.getInstance().getLocalizer().strip("required-input"));
                }
            }

            //Local widget message cancellation
            MessageToast.cancelCurrent();

        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Only Enter is handled, through KeyboardHelper with keyHandler; other keys return
            // false so default handling continues.
            case KeyEvent.KEYCODE_ENTER:
                return KeyboardHelper.handleKeyUp(v, event, keyHandler);
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.shareText:
                CharSequence text = getText();
                // The selection ends are ordered with min and max because a selection can run
                // backwards.
                String shared = text.toString().substring(Math.min(getSelectionStart(), getSelectionEnd()),
                        Math.max(getSelectionStart(), getSelectionEnd()));
                // A blank selection shares nothing, yet true is still returned, so the base menu
                // handling is skipped.
                if (!StringUtil.isBlank(shared)) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shared);
                    shareIntent.setType("text/plain");
                    // NEW_TASK lets the launch work from a context that is not an Activity, such
                    // as the theme wrapper.
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(shareIntent);
                }
                return true;
            default:
                return super.onTextContextMenuItem(id);
        }
    }

    public void setErrorText(String error) {
        this.errorText = error;
        // A null or blank message marks the field valid, so getErrorText then returns null. Any
        // other text marks the field invalid and is what getErrorText returns.
        valid = StringUtil.isBlank (error);
    }

    public void setInputErrorCallback(ValueListener inputErrorCallback) {
        this.inputErrorCallback = inputErrorCallback;
    }

    public void setValueChangeListener(SelectionListener listener){
        this.valueChangeListener=listener;
    }
}
