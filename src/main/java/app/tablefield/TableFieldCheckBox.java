/*
 * A table cell shown as a checkbox that reports every click to a table callback. When the checked
 * flag is set, it also reports its value as a string to a value listener. configure removes
 * focusability from both the row and the inner checkbox and routes their clicks to onClick, so
 * taps drive the cell rather than focus changes. updateSelection sets the row state and the
 * checkbox's selected flag separately.
 */
package app.tablefield;

import android.content.Context;
import android.view.View;

import app.base.checkbox.CheckBoxItem;
import accessibility.AccessibilityHelper;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import app.tablefield.event.CellCallback;
import app.ui.helpers.KeyboardHelper;
import app.ui.style.UiDimens;
import screen.Refreshable;

/**
 * Table field for editing table cells as checkboxes.
 */
public class TableFieldCheckBox extends CheckBoxItem {

    private CellCallback tableFieldSelectListener;

    private SelectionListener valueChangeListener;

    /**
     * Time of the last focus event in milliseconds; configure sets it to zero, so the next focus
     * event always passes the 300 ms check.
     */
    private long lastFocusTime = 0;

    public TableFieldCheckBox(
        final Context context,
        final boolean readOnly,
        final boolean hasValue,
        final boolean decorated,
        final ValueSource source,
        final Canvas2 canvas,
        final Refreshable refreshable,
        final String accessibleText, final boolean focus) {
        super(context, readOnly, hasValue, decorated, false, (byte) 11, source, canvas, refreshable, accessibleText, focus);
    }

    private String getFieldValue() {
        // Value sent to the listener: "X" when the view is selected, an empty string otherwise.
        return super.isSelected() ? "X" : "";
    }

    @Override
    public void configure(boolean hasValue, boolean decorated, String accessibleText, boolean focus) {
        lastFocusTime = 0;
        super.configure(hasValue, decorated, accessibleText, focus);
        // The inner checkbox and the row are both made unfocusable and the focus listener is
        // removed, so a click on either one is the only way into onClick.
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnFocusChangeListener(null);
        checkBox.setOnClickListener(this);
        setOnClickListener(this);
        setMinimumHeight(UiDimens.buttonMinHeight);
    }

    public void updateSelection(final boolean state, final boolean selected, String accessibleText, boolean focus) {
        setState(selected);
        checkBox.setSelected(state);
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(checkBox, selected, accessibleText, focus);
        }
    }

    @Override
    public void onClick(final View v) {
        if (tableFieldSelectListener != null) {
            // The table callback is notified of every click, before the checked test.
            tableFieldSelectListener.onFocusChanged(this, false);
        }
        // Hiding the keyboard, the superclass click and the value report all run only while the
        // inherited checked flag is set. The value is read after super.onClick, so it reflects
        // that handling.
        if (v != null && checked) {
            KeyboardHelper.hideCurrentKeyboard();
            super.onClick(v);
            if (valueChangeListener != null) {
                valueChangeListener.onItemSelected(this, getFieldValue());
            }
        }
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        final long t = System.currentTimeMillis();
        final long delta = t-lastFocusTime;
        lastFocusTime = t;
        // Events less than 300 ms after the previous one are ignored: focus at 5000 then at 5200
        // gives a delta of 200, and nothing runs. A touch-mode focus on the inner checkbox is
        // treated as a click.
        if (hasFocus && delta > 300) {
            if (tableFieldSelectListener != null) {
                tableFieldSelectListener.onFocusChanged(this, true);
            }
            if (view != null && view.isInTouchMode() && view.equals(checkBox)) {
                onClick(checkBox);
            }
        }
    }

    public void setTableFieldSelectListener(CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }

    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }
}
