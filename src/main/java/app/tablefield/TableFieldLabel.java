/*
 * A non-focusable text label used as a table cell; each click goes to the table callback, and the
 * label's current text goes to the value listener.
 */
package app.tablefield;

import android.content.Context;
import android.view.View;

import app.base.label.ValueTextView;
import app.radio.SelectionListener;
import app.tablefield.event.CellCallback;
import app.ui.helpers.KeyboardHelper;

/**
 * Table field for editing table cells as labels.
 */
public class TableFieldLabel extends ValueTextView implements View.OnClickListener {

    private CellCallback tableFieldSelectListener;

    private SelectionListener valueChangeListener;

    public TableFieldLabel(Context context) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        KeyboardHelper.hideCurrentKeyboard();
        if (tableFieldSelectListener != null) {
            // The table callback receives the label's parent view, not the label, so the parent
            // must be a View or this cast fails.
            tableFieldSelectListener.onFocusChanged((View) getParent(), false);
        }
        // Any exception thrown by the value listener is caught and dropped, so a click never
        // propagates it.
        try {
            if (valueChangeListener != null) {
                valueChangeListener.onItemSelected(v, getText());
            }
        } catch (Exception ignored) {
        }
    }

    public void setTableFieldSelectListener(CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }

    @Override
    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }
}
