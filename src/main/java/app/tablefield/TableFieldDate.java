/*
 * A date or time table cell built on DateEditText that ties its picker, focus and hardware keys to
 * the surrounding table. Progress from the picker is reported to the value listener as a date
 * string. Clicks and focus gains notify the table callback, and a 300 ms window on focus gains
 * keeps quick repeats from reaching the superclass. Outside touch mode, onKey turns Tab and the
 * arrow keys into moves between cells, deferring to the superclass for up and down while its
 * dialog is showing.
 */
package app.tablefield;

import android.content.Context;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import app.base.date.DateEditText;
import app.date.DateValue;
import app.ui.util.FocusUtil;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.model2.Theme;
import app.radio.SelectionListener;
import app.tablefield.event.CellCallback;
import app.tablefield.event.CellCoordinates;
import app.tablefield.event.KeyHandler;
import screen.Refreshable;

import com.zenlaro.client.android.app.demo.R;

import java.util.Date;

/**
 * Table field for editing table cells as date or time values.
 */
public class TableFieldDate extends DateEditText {

    private CellCallback tableFieldSelectListener;

    private SelectionListener valueChangeListener;

    /**
     * Time of the previous focus event in milliseconds; configure resets it to zero, so the first
     * focus after reuse always reaches the superclass.
     */
    private long lastFocusTime = 0;

    /**
     * Constructs a new date or time text field.
     *
     * @param context activity context
     * @param dateStyle style
     * @param timeStyle style
     */
    public TableFieldDate(
        Context context,
        byte dateStyle,
        byte timeStyle,
        String text,
        Color2 backgroundColor,
        Refreshable refreshable,
        Canvas2 canvas,
        ValueSource valueSource,
        Theme theme) {

        super(context, dateStyle, timeStyle, text, backgroundColor, refreshable, canvas, valueSource, theme);
        setOnClickListener(this);
    }

    @Override
    public void onProgress(final DateValue newDate, long startTimeMs) {
        super.onProgress(newDate, startTimeMs);
        if (valueChangeListener != null) {
            // Reports the value as formatted by getDateAsString, after the superclass has applied
            // the new date.
            valueChangeListener.onItemSelected(this, getDateAsString());
        }
    }

    @Override
    public void configure(
        Date value, String hint, boolean enabled, boolean manipulatable, boolean highlight, int highlightColor, Color2 rgba,
        byte alignmentFlag, String accessibleLabel, boolean mandatory) {

        super.configure(value, hint, enabled, manipulatable, highlight, highlightColor, rgba, alignmentFlag, accessibleLabel, mandatory);
        lastFocusTime = 0;
    }

    @Override
    public void onClick(final View v) {
        new StringBuilder().append("onClick() view=").append(v);
        // When the inherited useDarkTheme flag is false, a click only notifies the table callback
        // and never reaches the superclass click.
        if (!useDarkTheme) {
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
        final long delta = t-lastFocusTime;
        lastFocusTime = t;
        new StringBuilder().append("onFocusChanged() view=").append(view).append(" delta= ").append(delta).append(" hasFocus=").append(hasFocus).append(" inTouchMode=").append(view.isInTouchMode());
        // The table callback hears every focus gain, but the superclass sees it only when more
        // than 300 ms have passed since the last focus event, gained or lost. Events at 1000 and
        // 1250 ms give a delta of 250, so the second is not passed on. Losing focus only updates
        // the timestamp.
        if (hasFocus) {
            if (tableFieldSelectListener != null) {
                tableFieldSelectListener.onFocusChanged(this, true);
            }
            if(delta>300) {
                super.onFocusChange(view, hasFocus);
            }
        }
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

        // In touch mode no key is handled here; returning false leaves it to default handling.
        if (v.isInTouchMode()) {
            return false;
        }
        final int keyAction = event.getAction();

        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                // The key-up of each handled navigation key is consumed, so the action fires once,
                // on key-down.
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                // Cells carry CellCoordinates as their tag. With coordinates, KeyHandler decides
                // the move at the row end; without them, the superclass handles Tab.
                final CellCoordinates coords = (CellCoordinates) v.getTag();
                return coords != null
                    ? KeyHandler.handleRowEnd(v, coords, tableFieldSelectListener)
                    : super.onKey(v, keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                View left = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_LEFT);
                // Views tagged as field dummies are found but never given focus; the key is
                // consumed either way.
                if (left != null && left.getTag(R.id.tag_field_dummy) == null) {
                    left.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up goes to the superclass only while the dialog is showing; otherwise returning
                // false lets the default focus search run.
                if (dialog == null || !dialog.isShowing()) {
                    return false;
                }
                return super.onKey(v, keyCode, event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With no dialog showing, Down moves focus to the next view below within the focus
                // root; while the dialog shows, the superclass handles the key.
                if (dialog == null || !dialog.isShowing()) {
                    if (keyAction == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    View down = FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), this, View.FOCUS_DOWN);
                    if (down != null) {
                        down.requestFocus();
                    }
                    return true;
                }
                return super.onKey(v, keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (keyAction == KeyEvent.ACTION_UP) {
                    return true;
                }
                // Right moves focus to the next view to the right, if there is one, and always
                // consumes the key.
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
}
