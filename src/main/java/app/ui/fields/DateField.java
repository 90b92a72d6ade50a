/*
 * A date text field that passes each date progress update on to an optional selection listener as
 * the formatted date string, and can reopen itself on request. The constructor hands every
 * argument unchanged to DateEditText.
 */
package app.ui.fields;

import android.content.Context;
import android.view.View;

import app.base.date.DateEditText;
import app.date.DateValue;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import screen.Refreshable;

public class DateField extends DateEditText {
    private SelectionListener valueChangeListener;

    public DateField(Context context, byte type, byte inputType, String dateFormat, Color2 color,
                     Refreshable refreshable, Canvas2 canvas, ValueSource fontProvider,
                     Theme theme) {
        super(context, type, inputType, dateFormat, color, refreshable, canvas, fontProvider, theme);
    }

    @Override
    public void onProgress(DateValue date, long flags) {
        super.onProgress(date, flags);
        // The superclass handles the date first, so getDateAsString already reflects the new
        // value. The listener is told on every call, even when the date is unchanged.
        if (valueChangeListener != null) {
            valueChangeListener.onItemSelected(this, getDateAsString());
        }
    }

    @Override
    public void refresh() {
        // The focus request and simulated click run 200 ms later through postDelayed, not during
        // refresh itself.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                DateField.this.requestFocus();
                DateField.this.callOnClick();
            }
        }, 200);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
    }

    public void setValueChangeListener(SelectionListener listener) {
        valueChangeListener = listener;
    }
}
