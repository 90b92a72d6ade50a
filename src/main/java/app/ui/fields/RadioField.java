/*
 * A dialog answer field that sends the label of each clicked item to an optional selection
 * listener and can be rebuilt in place with new options. refresh opens it again by focusing and
 * clicking 200 ms later. reinitialize resyncs the stored index with the selection the superclass
 * sets up.
 */
package app.ui.fields;

import android.content.Context;
import android.view.View;

import app.answers.AnswerItem;
import app.answers.DialogAnswerField;
import app.form4.ChoiceOption;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import screen.Refreshable;

public class RadioField extends DialogAnswerField {
    private SelectionListener valueChangeListener;
    /**
     * Field initializers run after the superclass constructor, so this starts at the selection
     * that constructor already set.
     */
    private int lastSelectedIndex = selectedIndex;

    public RadioField(Context context, String label, Color2 color, byte selectedIndex, String text,
                      ChoiceOption[] key, boolean currentIndex, boolean wrapItems, Color2 isReadOnly,
                      byte options, int isLocked, Refreshable itemSelectText, Canvas2 spItemHint_acv, ValueSource updateListener,
                      Theme themeRegistry, String isRequired, boolean isSingleSelect) {
        super(context, label, color, selectedIndex, text, key, currentIndex, wrapItems, isReadOnly, options, isLocked, itemSelectText, spItemHint_acv, updateListener, themeRegistry, isRequired, isSingleSelect);
    }

    @Override
    public void onListItemClick(int position, Object view) {
        super.onListItemClick(position, view);
        // Unlike the dropdown field, every click is reported, including one on the item already
        // selected. The label comes from items at the clicked position.
        if (valueChangeListener != null) {
            AnswerItem answer = items.get(position);
            valueChangeListener.onItemSelected(this, answer.getLabel());
        }

        lastSelectedIndex = position;
    }

    @Override
    public void refresh() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                RadioField.this.requestFocus();
                RadioField.this.callOnClick();
            }
        }, 200);
    }

    public void reinitialize(String label, Color2 color, byte selectedIndex, String text, ChoiceOption[] key, boolean currentIndex, boolean wrapItems, Color2 isReadOnly, byte options, int isLocked, String itemSelectText, boolean isSingleSelect) {
        super.initialize(label, color, selectedIndex, text, key, currentIndex, wrapItems, isReadOnly, options, isLocked, itemSelectText, isSingleSelect);
        // Read after super.initialize, so the stored index matches the freshly initialized
        // selection rather than the one from before.
        this.lastSelectedIndex = this.selectedIndex;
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
