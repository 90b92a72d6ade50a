/*
 * An auto-suggest text field for a table cell. initTableField sets it up once through initField
 * and installs IME navigation between cells, while bindFieldValue and updateFromModel later push
 * model text, suggestions and editability into it. Each of these paths calls updateRowState, which
 * rebuilds the valid and invalid drawables only when the required flag, row or editability
 * changed, and then updateDrawables. Each delayed update reports its validation result to the
 * CellCallback, while the SelectionListener hears of a value only when autoValidate is set or
 * focus leaves with a valid value.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.radio.SelectionListener;

import app.tablefield.event.CellCallback;
import app.tablefield.event.SelectableRow;
import app.tablefield.event.CellCoordinates;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;

import screen.Refreshable;

import app.util.StringUtil;

import app.ui.helpers.EditTextUtils;
import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;

import app.ui.style.ViewFactory;

/**
 * Special EditText field inside a table that has a list of possible values a user can select from.
 */
public class TableAutoSuggestEditText extends AutoSuggestEditText {

    private static final String TAG4 = TableAutoSuggestEditText.class.getSimpleName();

    /**
     * Receives taps, focus changes and validation results; onDelayedUpdate calls it without a null
     * check, so it must be set before any update or focus loss.
     */
    private CellCallback tableFieldSelectListener;
    /**
     * Filled by the setValueChangeListener override, which does not call the inherited setter.
     */
    private SelectionListener valueChangeListener2;

    /**
     * When true, a non-timer update made while focused notifies valueChangeListener2 at once.
     */
    private boolean autoValidate = false;
    /**
     * Milliseconds of the previous focus change in either direction; starting at 0 lets the first
     * focus gain pass the 300 ms check.
     */
    private long lastFocusTime = 0;
    private boolean required2 = false;
    private int rowIndex = -1;

    public TableAutoSuggestEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Recreates the drawables. This needs to happen when they are instantiated, as well as when something influencing their drawing is changed.
     */
    private void updateRowState(boolean required, int row, boolean editable) {
        // editable is compared with this.editable, which this method never writes; updateFromModel
        // assigns it only afterwards, so a change of editability still triggers the rebuild.
        if (required2 != required || rowIndex != row || editable != this.editable) {
            required2 = required;
            rowIndex = row;

            validDrawable = ViewFactory.createTextFieldDrawable(theme, required, row, editable);
            invalidDrawable = ViewFactory.createInvalidTextFieldDrawable(theme, required2, rowIndex, editable);
        }
    }

    /**
     * A valid read-only field is checked again as if editable, with the suggestion array, so it
     * can still get the invalid background.
     */
    private void updateDrawables() {
        if (valid) {
            if (editable) {
                setValidBackground();
            } else {
                if (!editable && !InputValidator.validate(getText().toString(), validationType, true, getAutoSuggestValuesArray())) {
                    setInvalidBackground();
                } else {
                    setValidBackground();
                }
            }
        } else {
            setInvalidBackground();
        }
    }

    /**
     * Initialises the table field with its model values and suggestions.
     */
    public void initTableField(
            byte recordId,
            boolean required,
            boolean editable,
            String value,
            Color2 fontColor,
            byte theme,
            boolean numericInt,
            int value1,
            boolean validationType,
            Refreshable validationAdvise,
            String[] autoValidate,
            byte lineNumber,
            boolean matchMode,
            Canvas2 noEdit,
            ValueSource altStyle,
            Theme mode,
            String envVarValue,
            boolean visible) {

        // Arguments reach initField by position: recordId becomes the validation type, value the
        // error text, value1 the record id, autoValidate the suggestion values and lineNumber the
        // match mode.
        super.initField(recordId, required, editable, numericInt, value1, value, fontColor, theme, validationType, validationAdvise, autoValidate, lineNumber,
                matchMode, noEdit, altStyle, mode, envVarValue, visible, false);

        this.autoValidate = validationType;

        setSelectAllOnFocus(true);

        ViewStyleHelper.setEditTextFocusable(this, editable);

        this.valid = InputValidator.validate(getText().toString(), this.validationType, editable, getAutoSuggestValuesArray());

        // numericInt serves as the drawables' required flag and value1 as the row index.
        updateRowState(numericInt, value1, editable);

        // updateRowState skips building when its arguments match the stored state, such as row -1
        // with required false, so missing drawables are built here.
        if (validDrawable == null || invalidDrawable == null) {
            validDrawable = ViewFactory.createTextFieldDrawable(this.theme, required2, rowIndex, this.editable);
            invalidDrawable = ViewFactory.createInvalidTextFieldDrawable(this.theme, required2, rowIndex, this.editable);
        }

        updateDrawables();

        setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CellCoordinates tag = (CellCoordinates) v.getTag();

                if (actionId == EditorInfo.IME_ACTION_NEXT && tag != null) {
                    TableRow parent = (SelectableRow) v.getParent().getParent();

                    int count = parent.getChildCount();

                    // We check if any further view in this row is focusable
                    // If nothing is focusable after this one we move to the next row
                    int i = tag.getColumn() + 1;
                    if (i < count) {
                        while (i < count - 1) {
                            i++;
                            if (parent.getChildAt(i) instanceof ViewGroup) {
                                ViewGroup s = (ViewGroup) parent.getChildAt(i);
                                if (s.getChildCount() > 0 && s.getChildAt(0).isFocusable()) {
                                    return false;
                                }
                            }
                        }
                    }
                    // With no focusable cell left in the row, the listener takes over; without one
                    // the action is not consumed.
                    if (tableFieldSelectListener != null) {
                        tableFieldSelectListener.onViewTapped(v);
                        return true;
                    }

                } else if (actionId == EditorInfo.IME_ACTION_DONE && tag != null) {
                    // Returns false afterwards, so the default Done handling also runs.
                    clearFocus();
                    KeyboardHelper.hideKeyboard(v);

                } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS && tag != null) {
                    return KeyboardHelper.moveFocusToEditText(v, actionId);
                }

                return false;
            }
        });
    }

    /**
     * required acts as the validation type, matchMode as the suggestion values, noEdit as their
     * match mode, and mode chooses decimal or text input; validation uses the incoming value,
     * since the text is replaced only at the end.
     */
    public void bindFieldValue(Boolean recordId, byte required, boolean editable, String value, Color2 fontColor, byte theme, boolean numericInt, int value1, boolean validationType,
                               Canvas2 validationAdvise, ValueSource autoValidate, Refreshable lineNumber, String[] matchMode, byte noEdit, boolean mode) {

        ViewStyleHelper.setEditTextStyleWithGravity(this, fontColor, theme);
        ViewStyleHelper.setMaxLength(this, 1023);
        setSelectAllOnFocus(true);

        this.autoValidate = validationType;

        if (mode) {
            EditTextUtils.setDecimalInputType(this);
            isTextual = false;
            isNumeric = true;
        } else {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            isTextual = true;
            isNumeric = false;
        }

        refreshSuggestions(matchMode, noEdit);

        this.valid = InputValidator.validate(value, required, editable, matchMode);
        setTag(R.id.tag_field_valid, this.valid);

        updateRowState(numericInt, value1, editable);
        updateDrawables();

        if (!StringUtil.equalsNullSafe(getText().toString(), value)) {
            setText(value);
        }
    }

    public void updateFromModel(byte required, boolean editable, String value, Color2 fontColor, byte theme, boolean numericInt, int nrOfLines, boolean listener,
                                Canvas2 errorText, ValueSource editFlag, Refreshable recordId, String[] scalingSpecs, byte scalingMode) {

        ViewStyleHelper.setEditTextFocusable(this, editable);

        if (!StringUtil.equalsNullSafe(getText().toString(), value)) {
            setText(value);
        }

        setSelectAllOnFocus(true);

        this.valid = InputValidator.validate(value, required, editable, scalingSpecs);
        setTag(R.id.tag_field_valid, this.valid);

        refreshSuggestions(scalingSpecs, scalingMode);

        updateRowState(numericInt, nrOfLines, editable);

        this.editable = editable;

        updateDrawables();

        setEnabled(this.editable);

        setTag(R.id.tag_editfield_readonly, !this.editable);
    }

    /**
     * Replaces the inherited update without calling it: the current text goes to the cell callback
     * as a tooltip when validation fails or as a detail dialog when it passes.
     */
    @Override
    public void onDelayedUpdate(boolean isTimerBased) {
        String currentValueSelected = getText().toString();
        boolean validChoice = this.valid = InputValidator.validate(currentValueSelected, validationType, editable, getAutoSuggestValuesArray());

        if (!validChoice) {
            tableFieldSelectListener.showTooltip(this, currentValueSelected);
            setInvalidBackground();
        } else {
            tableFieldSelectListener.showDetailDialog(this, currentValueSelected);
            setValidBackground();
        }

        if (valueChangeListener2 != null && !isTimerBased && hasFocus()) {
            if (autoValidate) {
                setTag(R.id.tag_timerbased_valuechange, true);
                valueChangeListener2.onItemSelected(this, currentValueSelected);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Read-only cells also hide the keyboard and report focus lost to the cell callback.
        super.onClick(v);
        if (!editable) {
            KeyboardHelper.hideCurrentKeyboard();

            if (tableFieldSelectListener != null) {
                tableFieldSelectListener.onFocusChanged(this, false);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);

        // If focus is lost and regained within 300 ms, for example after 120 ms, the regain does
        // not reach the callback's onFocusChanged.
        long now = System.currentTimeMillis();
        long lastFocusInterval = now - lastFocusTime;
        lastFocusTime = now;

        new StringBuilder()
                .append("onFocusChanged() value=")
                .append(getText().toString())
                .append(" delta= ")
                .append(lastFocusInterval)
                .append(" hasFocus=")
                .append(hasFocus)
                .append(" inTouchMode=")
                .append(v.isInTouchMode());


        if (hasFocus) {
            if (lastFocusInterval > 300 && tableFieldSelectListener != null) {
                tableFieldSelectListener.onFocusChanged(this, hasFocus);
            }

            setTag(R.id.tag_field_focused, true);
        } else {
            // hasFocus() is already false here, so onDelayedUpdate validates and reports to the
            // cell callback without notifying valueChangeListener2; that notification follows
            // below, only for a valid value.
            onDelayedUpdate(false);
            if (valueChangeListener2 != null && valid) {
                valueChangeListener2.onItemSelected(this, getText().toString());
            }

            setTag(R.id.tag_field_focused, false);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Up and down are always consumed, and left at position 0 and right at the end are
        // consumed too, keeping these keys from moving focus out of the cell; at other positions
        // they go to the inherited onKey, which returns false and leaves normal cursor movement.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (getSelectionStart() == 0) {
                    return true;
                } else {
                    return super.onKey(v, keyCode, event);
                }

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getSelectionEnd() == getText().length()) {
                    return true;
                } else {
                    return super.onKey(v, keyCode, event);
                }

            case KeyEvent.KEYCODE_ENTER:
                // Enter skips the inherited handling and goes to KeyboardHelper with keyHandler.
                return KeyboardHelper.handleKeyUp(v, event, keyHandler);

        }
        return false;
    }

    public void setTableFieldSelectListener(CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }

    @Override
    public void setValueChangeListener(SelectionListener v) {
        valueChangeListener2 = v;
    }
}
