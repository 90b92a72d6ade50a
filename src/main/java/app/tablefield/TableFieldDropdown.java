/*
 * A table cell backed by DialogAnswerField that offers a list of choice options and reports the
 * code of the picked item to a value listener. Clicks on a non-editable cell only notify the table
 * callback. Focus gains always notify the callback, but reach the superclass only after a gap of
 * more than 300 ms. Outside touch mode, onKey decides for each arrow key whether the superclass
 * handles it or focus moves to a neighbouring cell, based on the dialog's state and whether the
 * selection is at either end of the list.
 */
package app.tablefield;

import android.content.Context;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import app.answers.DialogAnswerField;
import app.ui.util.FocusUtil;
import app.form4.ChoiceOption;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import app.tablefield.event.CellCallback;
import app.tablefield.event.CellCoordinates;
import app.tablefield.event.KeyHandler;
import screen.Refreshable;

import com.zenlaro.client.android.app.demo.R;

/**
 * Table field dropdown.
 */
public class TableFieldDropdown extends DialogAnswerField {

    private CellCallback tableFieldSelectListener;

    private SelectionListener valueChangeListener;

    /**
     * Time of the previous focus event in milliseconds; initialize resets it to zero, but
     * reloadItems does not.
     */
    private long lastFocusTime = 0;

    public TableFieldDropdown(
        Context context,
        String text,
        Color2 backgroundColor,
        byte align,
        String helpText,
        ChoiceOption[] options,
        boolean editable,
        boolean sorted,
        Color2 selectionColor,
        byte selectionAlignment,
        int selection,
        Canvas2 canvas,
        ValueSource valueSource,
        Refreshable refreshable,
        Theme theme,
        String accessibleText, boolean focus) {

        super(context, text, backgroundColor, align, helpText, options, editable, sorted, selectionColor, selectionAlignment, selection, refreshable, canvas, valueSource, theme, accessibleText, focus);
        setOnClickListener(this);
    }

    @Override
    public void onListItemClick(int position, Object listItemData) {
        super.onListItemClick(position, listItemData);
        if (valueChangeListener != null) {
            // Sends the code of the item at the clicked position in items, read after the
            // superclass has handled the click.
            valueChangeListener.onItemSelected(this, items.get(position).getCode());
        }
    }

    @Override
    public void initialize(
        String text, Color2 backgroundColor, byte align, String helpText, ChoiceOption[] options, boolean editable, boolean sorted, Color2 selectionColor,
        byte selectionAlignment, int selection, String accessibleText, boolean focus) {

        lastFocusTime = 0;
        super.initialize(text, backgroundColor, align, helpText, options, editable, sorted, selectionColor, selectionAlignment, selection, accessibleText, focus);
    }

    public void reloadItems(String text, Color2 backgroundColor, byte align, String helpText, ChoiceOption[] options,
                            boolean editable, boolean sorted, Color2 selectionColor, byte selectionAlignment,
                            int selection, String accessibleText, boolean focus) {

        // Calls the superclass directly, bypassing the override above, so the focus timestamp
        // survives a reload and a focus event within 300 ms of the last one is still filtered.
        super.initialize(text, backgroundColor, align, helpText, options, editable, sorted, selectionColor, selectionAlignment, selection, accessibleText, focus);
    }

    @Override
    public void onClick(View v) {
        // A cell that is not editable never passes the click to the superclass; it only reports to
        // the table callback.
        if (!editable) {
            if (tableFieldSelectListener != null) {
                tableFieldSelectListener.onFocusChanged(this, true);
            }
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {

        final long t = System.currentTimeMillis();
        final long delta = t - lastFocusTime;
        lastFocusTime = t;
        new StringBuilder().append("onFocusChanged() view=").append(view).append(" delta= ").append(delta).append(" hasFocus=").append(hasFocus).append(" inTouchMode=").append(view.isInTouchMode());
        // Every focus gain notifies the table callback, but the superclass gets it only after more
        // than 300 ms: focus at 2000 and then 2100 ms gives a delta of 100, and the second is
        // skipped. Losing focus only updates the timestamp.
        if (hasFocus) {
            if (tableFieldSelectListener != null) {
                tableFieldSelectListener.onFocusChanged(this, true);
            }
            if (delta > 300) {
                super.onFocusChange(view, hasFocus);
            }
        }
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

        if (v.isInTouchMode()) {
            return false;
        }
        final int keyAction = event.getAction();

        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                final CellCoordinates coords = (CellCoordinates) v.getTag();
                // Row-end handling through KeyHandler applies only when the cell has coordinates
                // and a dialog exists but is hidden; with a null dialog or a showing one, Tab goes
                // to the superclass.
                return coords != null && (dialog != null && !dialog.isShowing())
                    ? KeyHandler.handleRowEnd(v, coords, tableFieldSelectListener)
                    : super.onKey(v, keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                // While the dialog is absent or showing and the selection is past the first item,
                // the superclass takes the key. For example, index 2 goes to the superclass, while
                // index 0 or -1 moves focus to the cell on the left, skipping dummy fields.
                if ((selectedIndex != 0 && selectedIndex != -1) && (dialog == null || dialog.isShowing())) {
                    return super.onKey(v, keyCode, event);
                }
                View left = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_LEFT);
                if (left != null && left.getTag(R.id.tag_field_dummy) == null) {
                    left.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and Down go to the superclass only while the dialog is showing. Otherwise
                // key-up is consumed and key-down moves focus to the next view in that direction.
                if (dialog != null && dialog.isShowing()) {
                    return super.onKey(v, keyCode, event);
                }
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                View up = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_UP);
                if (up != null) {
                    up.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (dialog != null && dialog.isShowing()) {
                    return super.onKey(v, keyCode, event);
                }
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                View down = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_DOWN);
                if (down != null) {
                    down.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                // Mirror of the left case, checked against the last index. With 3 items, index 2
                // moves focus right, while index 0, 1 or -1 goes to the superclass when the dialog
                // is absent or showing. An empty list gives a last index of -1, so a selection of
                // -1 then moves focus.
                if ((selectedIndex != items.size()-1) && (dialog == null || dialog.isShowing())) {
                    return super.onKey(v, keyCode, event);
                }
                View right = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_RIGHT);
                if (right != null) {
                    right.requestFocus();
                }
                return true;
            default:
                return super.onKey(v, keyCode, event);
        }
    }

    public void setTableFieldSelectListener(CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }

    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /** Closes the selection dialog when it is showing, as before the table's rows are rebuilt. */
    public void dismissPopup() {
        // Only a dialog that exists and is showing is dismissed, so the call does nothing
        // otherwise.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
