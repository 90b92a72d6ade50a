/*
 * A text table cell built on BaseTextField; its clicks notify the table callback, hide the
 * keyboard and report to the inherited value listener.
 */
package app.tablefield;

import android.content.Context;
import android.view.View;

import app.base.text.BaseTextField;
import app.model2.ValueSource;
import app.tablefield.event.CellCallback;
import app.ui.helpers.KeyboardHelper;

/**
 * Table field for editing table cells as text values.
 */
public class TableFieldText extends BaseTextField {

    private CellCallback tableFieldSelectListener;

    private long lastFocusTime = 0;

    // in-line field within table
    public TableFieldText(Context context, boolean readOnly, byte restriction, ValueSource source, boolean decorated) {
        super(context, readOnly, restriction, source, decorated);
    }

    @Override
    public void onClick(View v) {
        if (tableFieldSelectListener != null) {
            // The table callback hears of every click first, with false as its flag.
            tableFieldSelectListener.onFocusChanged(this, false);
        }
        KeyboardHelper.hideKeyboard(v);
        // The block runs for any non-null view, and for a null view only when the field is
        // editable; the value listener then receives null rather than the text.
        if (v != null || !readOnly) {
            if (v != null && !v.hasFocus()) {
                requestFocusFromTouch();
                clearFocus();
            }
            if (valueChangeListener != null) {
                valueChangeListener.onItemSelected(this, null);
            }
        }
    }

    public void setTableFieldSelectListener(CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }
}
