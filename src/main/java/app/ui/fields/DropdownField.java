/*
 * A dropdown answer field that sends the label of a newly chosen item to an optional selection
 * listener and skips clicks that repeat the current choice. As a Refreshable, its refresh opens
 * the list at once by focusing and clicking the view.
 */
package app.ui.fields;

import android.content.Context;
import android.view.View;

import app.answers.DropDownAnswerField;
import app.form4.ChoiceOption;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.radio.Refreshable;
import app.radio.SelectionListener;

public class DropdownField extends DropDownAnswerField implements Refreshable {
    private SelectionListener valueChangeListener;
    /**
     * Field initializers run after the superclass constructor, so this starts at the selection
     * that constructor set. A first click on that same item is therefore not reported.
     */
    private int lastSelectedIndex = selectedIndex;

    public DropdownField(Context context, String text, Color2 color, byte type, String font, ChoiceOption[] answers, boolean isBottomSheet, Color2 activeColor, byte inputType, int selectedIndex1, Canvas2 theme, ValueSource spItemHint_acv, screen.Refreshable refreshable, boolean isEnabled, String fontName, boolean isVisible) {
        super(context, text, color, type, font, answers, isBottomSheet, activeColor, inputType, selectedIndex1, theme, spItemHint_acv, refreshable, isEnabled, fontName, isVisible);
    }

    @Override
    public void onListItemClick(int position, Object view) {
        super.onListItemClick(position, view);
        // Example: with item 2 selected, clicking item 2 again sends nothing and clicking item 4
        // sends its label. The index is stored afterwards either way.
        if (valueChangeListener != null && lastSelectedIndex != position) {
            valueChangeListener.onItemSelected(this, items.get(position).getLabel());
        }

        lastSelectedIndex = position;
    }

    @Override
    public void refresh() {
        requestFocus();
        callOnClick();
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
