/*
 * Edit text used as a table cell: it validates its text, switches between a valid and an invalid
 * background drawable, reports validity and focus to a cell callback, and moves focus to
 * neighbouring cells for arrow, Tab and keyboard actions. bindField wires the listeners and sets
 * the first background. bindFieldValue and updateField rebind the field to a new value, row style
 * and row index, and each revalidates before calling applyBackground. updateDrawables rebuilds the
 * cached drawable pair only when the row style, row index or editable state changes.
 * onDelayedUpdate and onFocusChange call tableFieldSelectListener without a null check, so
 * setTableFieldSelectListener must be called before the field can gain focus or be revalidated.
 */
package com.zenlaro.client.android.ui.table.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.radio.SelectionListener;

import app.tablefield.event.CellCallback;
import app.tablefield.event.CellCoordinates;
import app.tablefield.event.KeyHandler;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;

import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;

import app.util.StringUtil;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;

import app.ui.style.ViewFactory;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.scanning.ScanCallback;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

import screen.Refreshable;

import app.ui.util.FocusUtil;

public class TableEditText extends ValidatedEditText implements View.OnClickListener, ScanCallback {

    private static final String TAG5 = TableEditText.class.getSimpleName();
    /**
     * Gets the text on every focus loss, and from onDelayedUpdate only while the field is focused
     * and notifyValueChange is on.
     */
    private SelectionListener valueChangeListener3;
    private CellCallback tableFieldSelectListener;
    /**
     * Copied from showsDisplayValue on each bind; it gates notifications from onDelayedUpdate but
     * not the one sent on focus loss.
     */
    private boolean notifyValueChange = false;
    private InputMethodManager inputMethodManager;

    private StateListDrawable validDrawable;
    private StateListDrawable invalidDrawable;

    /**
     * Cache key for the drawable pair: the row style flag and row index it was built for. The
     * first call rebuilds unless it passes false, -1 and an editable value equal to the stored
     * field.
     */
    private boolean lastEditable = false;
    private int lastIndex = -1;

    public TableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds both drawables only when the style flag or row index differs from the cache, or the
     * passed editable value differs from the stored editable field. For example, rebinding row 3
     * with the same style and editability keeps the existing pair.
     */
    private void updateDrawables(boolean editable, int index, boolean styleChanged) {
        if (lastEditable != editable || lastIndex != index||styleChanged!=this.editable) {
            lastEditable = editable;
            lastIndex = index;
            validDrawable = ViewFactory.createTextFieldDrawable(theme, lastEditable, lastIndex, styleChanged);
            invalidDrawable = ViewFactory.createInvalidTextFieldDrawable(theme, lastEditable, lastIndex, styleChanged);
        }
    }

    /**
     * Invalid always takes precedence. A valid editable field gets the valid background. A
     * read-only field is revalidated with the third argument forced to true, and that result picks
     * its background.
     */
    private void applyBackground() {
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

    private void setInvalidBackground() {
        ViewUtils.setBackgroundDrawable(this, invalidDrawable);
    }

    private void setValidBackground() {
        ViewUtils.setBackgroundDrawable(this, validDrawable);
    }

    @Override
    public void onResult(final String text) {

        final TableEditText view = this;
        // Posting runs the update on the view's UI-thread queue after the current event, whichever
        // thread delivered the scan result, then selects the whole new text.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
                view.selectAll();
            }
        });
    }

    @Override
    public void onDelayedUpdate(boolean ignoreValueChangeSync) {
        // Revalidates the current text against the current editable state, then reports the
        // outcome to the cell callback and switches the background.
        valid = InputValidator.validate(getText().toString(), validationType, editable, null);
        if (valid) {
            tableFieldSelectListener.onFieldValid(this, getText().toString());
            setValidBackground();


        } else {
            tableFieldSelectListener.onFieldInvalid(this, getText().toString());
            setInvalidBackground();
        }
        // Notifies only when a listener is set, the caller did not ask to skip, the field has
        // focus and notifyValueChange is on. The tag_timerbased_valuechange tag is set to true
        // before notifying, and nothing here clears it.
        if (valueChangeListener3 != null && !ignoreValueChangeSync && hasFocus() && notifyValueChange) {
            setTag(R.id.tag_timerbased_valuechange, true);
            valueChangeListener3.onItemSelected(this, getText().toString());
        }


    }

    /**
     * Scan results that come with an image are ignored; only onResult changes the text.
     */
    @Override
    public void onResultWithImage(String code, Bitmap image) {

    }

    @Override
    public void onClick(View view) {
        // A click on a read-only cell hides the keyboard and reports lost focus to the cell
        // callback; clicks on editable cells do nothing here.
        if (!editable) {
            KeyboardHelper.hideCurrentKeyboard();
            if (tableFieldSelectListener != null) {
                tableFieldSelectListener.onFocusChanged(this, false);
            }

        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        setTag(R.id.tag_field_focused, hasFocus);
        if (hasFocus) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectAll();
                }
            }, 200);
            // The row index comes from the tag_table_row_idx view tag, which the table code must
            // set before the field can gain focus.
            tableFieldSelectListener.onItemClicked((Integer) getTag(R.id.tag_table_row_idx));
        } else {

            // On focus loss the cursor goes back to the start, and the final text is handed to the
            // listener whatever notifyValueChange says.
            setSelection(0);
            if (valueChangeListener3 != null)
                valueChangeListener3.onItemSelected(this, getText().toString());
        }
        super.onFocusChange(view, hasFocus);
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Arrow keys and Tab act on key down and consume the matching key up, so each press moves
        // focus once. Enter is delegated to the keyboard helper. Unlisted keys return false,
        // leaving them to default handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_ENTER: {
                return KeyboardHelper.handleKeyUp(v, event, keyHandler);
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                View next = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_DOWN);
                if (next != null)
                    next.requestFocus();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_UP: {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                View next = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_UP);
                if (next != null)
                    next.requestFocus();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                // Left leaves the cell only when the cursor is at position 0; otherwise it moves
                // within the text. A neighbour tagged tag_field_dummy is not focused, but the key
                // is still consumed.
                if (getSelectionStart() == 0) {
                    View next = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_LEFT);
                    if (next != null && next.getTag(R.id.tag_field_dummy) == null)
                        next.requestFocus();
                    return true;
                }
                return super.onKey(v, keyCode, event);
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                // Right leaves the cell only when the selection ends at the text end, for example
                // at 3 for "abc"; otherwise the cursor moves within the text.
                if (getSelectionEnd() == getText().length()) {
                    View next = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_RIGHT);
                    if (next != null)
                        next.requestFocus();
                    return true;
                }
                return super.onKey(v, keyCode, event);
            }
            case KeyEvent.KEYCODE_TAB: {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                // The view tag holds the cell coordinates; without them Tab falls back to default
                // handling.
                CellCoordinates cell = (CellCoordinates) v.getTag();
                if (cell != null) {
                    return KeyHandler.handleRowEnd(v, cell, tableFieldSelectListener);
                }
                return super.onKey(v, keyCode, event);
            }
        }
        return false;
    }

    /**
     * Full binding for a new cell: configure the base field, register this view as text, focus and
     * click listener, and fetch the input method service from the host activity. Validity is
     * computed before the drawables so that applyBackground sees both.
     */
    public void bindField(byte validationType, boolean createImageDrawables, boolean editable, String value, Color2 gradient, byte used, boolean applyRowBackground, int tableRowIdx, boolean showsDisplayValue, Refreshable root, Canvas2 createCanvas, ValueSource inputValueSource, String id, boolean showsCustomValue) {
        super.configure(validationType, createImageDrawables, editable, value, gradient, used, root, createCanvas, inputValueSource, id, showsCustomValue);
        this.notifyValueChange = showsDisplayValue;
        addTextChangedListener(this);
        setOnFocusChangeListener(this);
        setSelectAllOnFocus(true);
        setOnClickListener(this);
        ViewStyleHelper.setEditTextFocusable(this, editable);
        inputMethodManager = (InputMethodManager) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        valid = InputValidator.validate(getText().toString(), this.validationType, editable, null);
        updateDrawables(applyRowBackground, tableRowIdx, editable);
        // Builds the pair even when updateDrawables kept its cache because the key matched but
        // nothing had been built yet.
        if (validDrawable == null || invalidDrawable == null) {
            validDrawable = ViewFactory.createTextFieldDrawable(theme, lastEditable, lastIndex, this.editable);
            invalidDrawable = ViewFactory.createInvalidTextFieldDrawable(theme, lastEditable, lastIndex, this.editable);
        }

        applyBackground();
        // Next runs the same row-end move as Tab. Done clears focus and hides the keyboard but
        // still returns false. Previous moves focus back through the keyboard helper. Actions on
        // views without cell coordinates return false.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                CellCoordinates cell = (CellCoordinates) textView.getTag();
                if (i == EditorInfo.IME_ACTION_NEXT && cell != null) {
                    return KeyHandler.handleRowEnd(textView, cell, tableFieldSelectListener);

                } else if (i == EditorInfo.IME_ACTION_DONE && cell != null) {
                    TableEditText.this.clearFocus();
                    KeyboardHelper.hideKeyboard(textView);
                } else if (i == EditorInfo.IME_ACTION_PREVIOUS && cell != null) {

                    return KeyboardHelper.moveFocusToEditText(textView, i);
                }

                return false;
            }
        });
    }

    /**
     * Lighter rebind for a new value and row style: it restyles the text, caps the length at 1023
     * characters, validates the incoming value and stores the result in tag_field_valid before the
     * background is picked.
     */
    public void bindFieldValue(Boolean editable, byte validationType, boolean createImageDrawables, String value, Color2 gradient, byte used, boolean applyRowBackground, int tableRowIdx, boolean showsDisplayValue, Canvas2 createCanvas, ValueSource inputValueSource, Refreshable root) {
        ViewStyleHelper.setEditTextStyleWithGravity(this, gradient, used);
        ViewStyleHelper.setMaxLength(this, 1023);
        setSelectAllOnFocus(true);
        this.notifyValueChange = showsDisplayValue;
        valid = InputValidator.validate(value, validationType, createImageDrawables, null);
        setTag(R.id.tag_field_valid, valid);
        updateDrawables(applyRowBackground, tableRowIdx, createImageDrawables);
        applyBackground();
        // The text is replaced only when it differs, so an equal value does not fire text watchers
        // or reset the selection.
        if (!StringUtil.equalsNullSafe(getText().toString(), value))
            setText(value);
    }

    public void setTableFieldSelectListener(CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }

    @Override
    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener3 = valueChangeListener;
    }

    /**
     * Rebind that may also change editability: focusability is set first, then the text if it
     * differs, then the new value is validated and the drawables are refreshed.
     */
    public void updateField(byte validationType, boolean editable, String value, Color2 gradient, byte used, boolean applyRowBackground, int tableRowIdx, boolean showsDisplayValue, Canvas2 createCanvas, ValueSource inputValueSource, Refreshable root) {
        ViewStyleHelper.setEditTextFocusable(this, editable);
        if (!StringUtil.equalsNullSafe(getText().toString(), value))
            setText(value);
        setSelectAllOnFocus(true);
        valid = InputValidator.validate(value, validationType, editable, null);
        setTag(R.id.tag_field_valid, valid);
        updateDrawables(applyRowBackground, tableRowIdx, editable);
        // The editable flag is stored after updateDrawables has compared it and before
        // applyBackground runs, so the background is chosen with the new editable value.
        this.editable = editable;
        applyBackground();
    }
}
