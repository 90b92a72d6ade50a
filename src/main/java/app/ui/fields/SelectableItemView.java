/*
 * Wraps a checkbox item so that the inner checkBox, not the container, takes focus and clicks. It
 * reports each click to a SelectionListener as X when this view ends up selected, or as an empty
 * string otherwise.
 */
package app.ui.fields;

import android.content.Context;
import android.view.View;

import app.base.checkbox.CheckBoxItem;
import app.core2.ZenlaroClientProxy;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import app.ui.helpers.KeyboardHelper;

import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import screen.Refreshable;

public class SelectableItemView extends CheckBoxItem {
    private SelectionListener listener;

    public SelectableItemView(Context ctx, boolean active, boolean checked, boolean date, boolean time,
                              byte style, ValueSource source, Canvas2 canvas, Refreshable keyHandler, String text, boolean checkedAccess) {

        super(ctx, active, checked, date, time, style, source, canvas, keyHandler, text, checkedAccess);
    }

    @Override
    public void configure(boolean active, boolean checked, String text, boolean selected) {
        super.configure(active, checked, text, selected);
        // Focus goes to checkBox only outside touch mode, and its clicks are routed to this view's
        // onClick.
        checkBox.setFocusable(true);
        checkBox.setFocusableInTouchMode(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        checkBox.setOnClickListener(this);
    }

    public void setSelectedState(boolean selected, boolean checked) {
        // The selected flag goes to checkBox, while checked goes through setState.
        checkBox.setSelected(selected);
        setState(checked);
    }

    @Override
    public void onClick(final View view) {
        // Nothing happens for a null view or while the inherited checked flag is false.
        if (view != null && checked) {
            new StringBuilder().append("onClick() v=").append(view);
            KeyboardHelper.hideKeyboard(view);

            super.onClick(view);
            View currentFocus = ZenlaroClientProxy.getInstance().getActivity().getCurrentFocus();

            if (currentFocus != null && currentFocus instanceof TextItemEditText) {
                // If a text field still holds focus, the checkbox takes it from touch, moving
                // focus off the field.
                checkBox.requestFocusFromTouch();
            }

            if (listener != null) {
                // isSelected is read after super.onClick has run.
                if (super.isSelected()) {
                    listener.onItemSelected(this, "X");
                } else {
                    listener.onItemSelected(this, "");
                }
            }
        }
    }

    public void setValueChangeListener(SelectionListener listener) {
        this.listener = listener;
    }
}
