/*
 * Form field that validates its text, shows a valid or invalid background, and can carry a
 * right-hand action icon that starts a barcode scan, opens mail, a tel: URI or a URL, shares the
 * text or clears it. bindField configures the base field, decides through hasAction whether the
 * icon follows validity, and builds the drawables. onDelayedUpdate runs on each focus change and
 * after scan results; it revalidates, updates the background and icon, and reports a recovered
 * value to inputErrorCallback. A touch on the right-hand drawable is caught in onTouchEvent and
 * routed to performAction, which branches on actionType and, for the link action, on
 * validationType.
 */
package com.zenlaro.client.android.ui.textitem.widget;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.radio.SelectionListener;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;

import app.ui.helpers.InputValidator;
import app.ui.helpers.ViewStyleHelper;

import app.util.StringUtil;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;

import app.ui.style.ViewFactory;

import app.codes.ByteCodeRules;

import app.error.ProtocolException;

import app.events3.ErrorLog;

import mail.MailIntentFactory;

import permission.PermissionCallback;
import permission.PermissionRequester;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.scanning.BarcodeScanner;
import com.zenlaro.client.android.scanning.ScanCallback;
import com.zenlaro.client.android.scanning.ScanException;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

import screen.Refreshable;

public class TextItemEditText extends ValidatedEditText implements ScanCallback {

    /**
     * Passed to the scanner each time a scan starts.
     */
    protected boolean hasScannerOption;
    protected Drawable validDrawable;
    protected Drawable invalidDrawable;
    /**
     * When set, updateDrawables uses the state-drawable pair instead of the pair keyed by
     * styleFlag and styleIndex.
     */
    protected boolean useAlternateStyle;

    /**
     * Last non-null right compound drawable passed to setCompoundDrawables; its bounds define the
     * touch target for performAction.
     */
    private Drawable clearDrawable;
    /**
     * When true, a hit on the icon cancels the touch instead of passing it to the base class;
     * bindField always sets it.
     */
    private boolean consumeTouch = false;
    /**
     * Pixels added around the icon's hit area on every side.
     */
    private int clickTolerance = 5;
    private Drawable actionDrawable;
    /**
     * 0 means no action; otherwise it selects both the performAction branch and the icon image.
     */
    private byte actionType = 0;
    private boolean hasAction;
    /**
     * Copied from showsDisplayValue; it gates listener calls from onDelayedUpdate while the field
     * is focused.
     */
    protected boolean notifyChange = false;
    /**
     * Together with editable, these form the key bindField compares to decide whether to rebuild
     * the drawables.
     */
    protected boolean styleFlag = false;
    protected int styleIndex = -1;

    public TextItemEditText(Context context) {
        super(context);
    }

    public TextItemEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Rebuilds both backgrounds for the current style and editability, then applies one. Invalid
     * wins; a valid editable field gets the valid background; a read-only field is revalidated
     * with the third argument forced to true.
     */
    private void updateDrawables() {
        if (useAlternateStyle) {
            validDrawable = ViewFactory.createTextFieldStateDrawable(getContext(), theme, editable);
            invalidDrawable = ViewFactory.createInvalidTextFieldStateDrawable(theme, editable);
        } else {
            validDrawable = ViewFactory.createTextFieldDrawable(theme, styleFlag, styleIndex, editable);
            invalidDrawable = ViewFactory.createInvalidTextFieldDrawable(theme, styleFlag, styleIndex, editable);
        }

        if (!valid) {
            setInvalidBackground();
        } else if (editable) {
            setValidBackground();
        } else {
            if (!editable && InputValidator.validate(getText().toString(), validationType, true, null)) {
                setValidBackground();
            } else {
                setInvalidBackground();
            }
        }
    }

    @Override
    public void onResultWithImage(String code, Bitmap image) {

    }

    /**
     * Through the setCompoundDrawables override below, the icon also becomes the touch target.
     */
    private void showActionIcon() {
        if (actionDrawable != null) {
            setCompoundDrawables(null, null, actionDrawable, null);
        }
    }

    @Override
    public void onResult(final String text) {

        final TextItemEditText view = this;

        view.post(new Runnable() {
            @Override
            public void run() {
                // Clears focus first. onDelayedUpdate(true) then revalidates as a focus change
                // would, without the change callback, and the listener, when set, is notified
                // explicitly below only for a valid result.
                view.clearFocus();
                // Filters are removed around setText, so the scanned text is inserted whole even
                // when a length or character filter would cut it; the saved filters are then
                // restored.
                InputFilter[] filters = view.getFilters();
                view.setFilters(new InputFilter[0]);
                view.setText(text);
                view.setFilters(filters);
                //we have to emulate onfocus:
                onDelayedUpdate(true);
                if (valid && valueChangeListener != null) {
                    valueChangeListener.onItemSelected(view, view.getText().toString());
                }
                // The error callback gets errorText, with the index from tag_view_index, only when
                // the scanned text itself fails validation and an error text exists.
                if (!InputValidator.validate(text, validationType, true, null) && inputErrorCallback != null && !StringUtil.isBlank(errorText)) {
                    Integer vid = (Integer) getTag(R.id.tag_view_index);
                    if (vid != null)
                        inputErrorCallback.onValueChanged(vid, errorText);
                }

            }
        });
    }

    @Override
    public void onDelayedUpdate(boolean skipValueChangeCallback) {
        // Read-only fields return at once, so their validity, background and icon stay as bound.
        if (!editable)
            return;
        // wasInvalid lets a change from invalid to valid reach onValueSelected when an error
        // callback is set. Any valid result while isInvalid() is false also gets there, but the
        // call is made only when the callback and a view index exist.
        boolean wasInvalid = !valid;
        valid = InputValidator.validate(getText().toString(), validationType, editable, null);
        if ((inputErrorCallback != null && wasInvalid && valid) || valid && !isInvalid()) {
            Integer vid = (Integer) getTag(R.id.tag_view_index);
            if (vid != null && inputErrorCallback != null) {
                inputErrorCallback.onValueSelected(vid);
            }
        }

        Log.i("movii", "TextItemEditText:   validate()  _isValid = " + valid);
        if (valid) {
            setValidBackground();
            // With an action, valid blank text hides the icon and valid non-blank text shows it.
            if (hasAction && StringUtil.isBlank(getText().toString()))
                clearCompoundDrawables();
            else if (hasAction) {

                if (editable)
                    showActionIcon();
                else if (InputValidator.validate(getText().toString(), validationType, true, null)) {
                    showActionIcon();
                } else {
                    setInvalidBackground();
                    clearCompoundDrawables();
                }
            }

            // Notifies during updates only when a listener is set, skipping was not requested, the
            // field has focus and notifyChange is on.
            if (valueChangeListener != null && !skipValueChangeCallback && hasFocus() && notifyChange) {
                valueChangeListener.onItemSelected(this, getText().toString());
            }

        } else {
            // Invalid text hides the action icon.
            if (hasAction)
                clearCompoundDrawables();
            setInvalidBackground();
        }


    }

    protected void setInvalidBackground() {
        ViewUtils.setBackgroundDrawable(this, invalidDrawable);
    }

    protected void setValidBackground() {

        ViewUtils.setBackgroundDrawable(this, validDrawable);

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The base handler runs first, then revalidation. On focus loss hasFocus() is already
        // false, so onDelayedUpdate sends nothing, and the listener gets the text once below, only
        // if it is valid.
        super.onFocusChange(view, hasFocus);
        onDelayedUpdate(false);
        if (!hasFocus && valueChangeListener != null) {
            setSelection(0);
            if (valid)
                valueChangeListener.onItemSelected(this, getText().toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is tested against the icon; other actions and misses go to the base
        // class.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {


            int x = (int) event.getX();
            int y = (int) event.getY();
            if (clearDrawable != null) {


                Rect bounds = clearDrawable.getBounds();
                // The hit area runs from the right edge minus the drawable width to the right edge
                // minus the right padding, vertically inside the padding, widened by
                // clickTolerance on each side. With getWidth() 500, bounds width 47, right padding
                // 10 and tolerance 5, x from 448 to 495 hits.
                if (x >= (this.getWidth() - bounds.width()) - clickTolerance && x <= (this.getWidth() - this.getPaddingRight()) + clickTolerance &&
                        y >= this.getPaddingTop() - clickTolerance && y <= ((this.getHeight() - this.getPaddingBottom())) + clickTolerance) {


                    // The action fires on touch down, before any up or click.
                    performAction();


                    if (consumeTouch) {
                        // Marks the event cancelled and skips the base handling, so the press
                        // neither focuses the field nor moves the cursor; returning false also
                        // keeps the rest of this gesture away from the view.
                        event.setAction(MotionEvent.ACTION_CANCEL);

                        return false;
                    }
                }
            }

        }
        return super.onTouchEvent(event);
    }

    /**
     * The screen showing this field is hidden: a barcode scan started from the field is closed and
     * delivers no result.
     */
    public void release() {
        BarcodeScanner.getInstance().stopScanning();
    }

    public void setClickTolerance(int clickTolerance) {
        this.clickTolerance = clickTolerance;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // store drawable for future reference
        if (right != null) {
            clearDrawable = right;
            // get the exact width and height of the
            // drawable so we can compare with touch coordinates
            int w = right.getIntrinsicWidth();
            int h = right.getIntrinsicHeight();

            // Icons without an intrinsic size keep their old bounds. A 48 by 48 icon gets bounds
            // 0,0 to 47,47, so bounds.width() in the touch test is 47.
            if (w > 0 && h > 0)
                // set bounds (required for hit test)
                clearDrawable.setBounds(0, 0, w - 1, h - 1);
        }
        // call the base method anyway in order to render the drawable
        super.setCompoundDrawables(left, top, right, bottom);
    }

    public void setConsumeEvent(boolean pConsumeTouch) {
        this.consumeTouch = pConsumeTouch;
    }

    @Override
    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public void bindField(byte validationType, byte actionType, boolean creteImageDrawables, boolean editable, boolean alternate, int styleNr, String value, Color2 gradient, byte used, boolean showsDisplayValue, Refreshable root, Canvas2 createCanvas, ValueSource inputValueSource, String id, boolean showsCustomValue, boolean displayAlternateStyle, boolean hasScanner) {

        // Read before configure runs, so a change of editability across this call can be detected
        // below.
        boolean oldEditable = this.editable;
        super.configure(validationType, creteImageDrawables, editable, value, gradient, used, root, createCanvas, inputValueSource, id, showsCustomValue);
        useAlternateStyle = displayAlternateStyle;
        this.actionType = actionType;
        this.hasAction = ByteCodeRules.isSimpleKind(validationType);
        hasScannerOption = hasScanner;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
        notifyChange = showsDisplayValue;
        ViewStyleHelper.setEditTextFocusable(this, editable);
        // Drawables are rebuilt, and the background applied, only when a drawable is missing or
        // the style flag, style index or editability changed; otherwise the earlier background
        // stays.
        if (this.validDrawable == null || this.invalidDrawable == null || this.styleFlag != alternate || this.styleIndex != styleNr || oldEditable != editable) {
            styleFlag = alternate;
            styleIndex = styleNr;
            updateDrawables();
        }
        // With actionType 0 the actionDrawable from an earlier bind is kept.
        if (this.actionType != 0) {
            actionDrawable = ViewStyleHelper.createImageDrawable(getContext(), inputValueSource, this.actionType);
        }
        if (actionDrawable != null) {
            // With hasAction, the icon is shown only for a valid, non-blank initial value; without
            // it, the icon is always shown.
            if (hasAction && InputValidator.validate(value, validationType, true, null) && !StringUtil.isBlank(value))
                showActionIcon();
            else if (!hasAction)
                showActionIcon();
        }
        setConsumeEvent(true);
    }

    public void performAction() {
        // The trimmed text is read once, and every branch below uses it.
        final String _value = getText().toString().trim();
        switch (this.actionType) {

            case 0:
                break;
            // Action types 1 to 4 start a barcode scan whose result returns through onResult; the
            // scanner type stays 22 unless the inner switch picks another.
            case 1:
            case 2:
            case 3:
            case 4:

                // map the barcode action to the scanner's barcode type
                byte scanType = 22;
                switch (this.actionType) {

                    case 2: {
                        scanType = 23;

                        break;
                    }
                    case 3: {
                        scanType = 24;
                        break;
                    }
                    case 4: {
                        scanType = 25;
                        break;
                    }
                }
                try {
                    BarcodeScanner.getInstance().start(this, false, "", hasScannerOption, scanType);
                } catch (ScanException e) {
                }

                break;
            case 5:
                // Runs only for valid, non-blank text and branches on validationType: 1 opens a
                // mail chooser with the text as recipient, 3 requests the call permission before
                // viewing a tel: URI, and 4 views the text as a URI. Other validation types do
                // nothing.
                if (InputValidator.validate(_value, validationType, true, null) && !StringUtil.isBlank(_value)) {
                    switch (validationType) {

                        case 1:
                            try {
                                final Intent emailIntent = MailIntentFactory.from(ZenlaroClientProxy.getInstance().getActivity())
                                        .addRecipient(_value)
                                        .buildIntent();
                                ZenlaroClientProxy.getInstance().getActivity().startActivity(Intent.createChooser(emailIntent, ZenlaroClientProxy.getInstance().getLocalizer().strip("action-sheet-button-mailto")));
                            } catch (Exception e) {
                                // The failure is wrapped in a ProtocolException and handed to the
                                // host activity's error log, when one exists.
                                ProtocolException exp = new ProtocolException((short) 283, "Could not execute input field action GOTO for email: " + _value, (byte) 2);
                                ErrorLog view2 = ZenlaroClientProxy.getInstance().getHostActivity().getErrorLog();
                                if (view2 != null)
                                    view2.handleException(exp);
                            }
                            break;
                        case 3:
                            // Posting starts the permission request after the current touch
                            // handling has finished.
                            this.post(new Runnable() {
                                @Override
                                public void run() {

                                    PermissionRequester.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, ZenlaroClientProxy.getInstance().getActivity(), new PermissionCallback() {
                                        @Override
                                        public void allPermissionsGranted() {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("tel:" + _value));
                                                ZenlaroClientProxy.getInstance().getActivity().startActivity(intent);
                                            } catch (ActivityNotFoundException e) {

                                            }
                                        }

                                        @Override
                                        public void permissionsDenied(String[] permissionList) {
                                            ProtocolException exp = new ProtocolException((short) 283, "Cannot execute input field action for phone call since the user did not grant the required runtime permission.");
                                            ErrorLog errorLog = ZenlaroClientProxy.getInstance().getHostActivity().getErrorLog();
                                            if (errorLog != null)
                                                errorLog.handleException(exp);
                                        }
                                    });

                                }
                            });

                            break;
                        case 4:
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(_value));
                                ZenlaroClientProxy.getInstance().getActivity().startActivity(intent);
                            } catch (Exception e) {
                                ProtocolException exp = new ProtocolException((short) 283, "Could not execute input field action GOTO for url: " + _value, (byte) 2);
                                ErrorLog view2 = ZenlaroClientProxy.getInstance().getHostActivity().getErrorLog();
                                if (view2 != null)
                                    view2.handleException(exp);
                            }
                            break;
                    }
                }

                break;
            case 6:
                if (InputValidator.validate(_value, validationType, true, null) && !StringUtil.isBlank(_value)) {

                    // Sends the valid, non-blank text as plain text through a chooser with an
                    // empty title.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    share.putExtra(Intent.EXTRA_TEXT, _value);
                    ZenlaroClientProxy.getInstance().getActivity().startActivity(Intent.createChooser(share, ""));
                }
                break;
            case 7:

                // Empties the text, which runs text watchers as any setText does, and focuses the
                // field if it is not focused.
                setText("");
                if (!isFocused())
                    requestFocus();

                break;
        }

    }
}
