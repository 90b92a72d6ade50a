/*
 * Shows one AnswerSet entry's choice options as a vertical group of RadioOption rows and tracks
 * which option is chosen. rebuildOptions replaces the rows and the options list together, so a
 * row's child index, its tag and its position in options agree. onItemSelected relies on that to
 * map a clicked row back to its option. Each row reports clicks to this group, which moves the
 * selected mark, forwards the option value to the outer listener and passes the group's own tagged
 * index to the error callback. isInvalid and getCheckedRadioButtonKey both read checkedIndex.
 */
package app.radio;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zenlaro.client.android.app.demo.R;

import java.util.ArrayList;

import accessibility.AccessibilityHelper;
import app.form4.ChoiceOption;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.model4.AnswerSet;
import screen.Refreshable;

/**
 * This is actually a RadioGroup that implements the SelectionListener.
 * It takes care of checking and enabling the Radio Buttons.
 * @see SelectionListener
 */
public class RadioChoiceGroup extends RadioGroup implements SelectionListener, InputValidator {
    private final Canvas2 canvas;
    private final ValueSource valueSource;
    private final SelectionListener listener;
    private final Refreshable refreshable;

    private boolean readOnly;

    private ArrayList<ChoiceOption> options = new ArrayList<ChoiceOption>();
    /**
     * Stays -1 while nothing is chosen; otherwise it is the position both in options and among the
     * child views.
     */
    private int checkedIndex = -1;
    private boolean required;

    private ValueListener errorCallback;

    public RadioChoiceGroup(Context baseContext, SelectionListener listener, ValueSource valueSource, Canvas2 canvas, Refreshable refreshable, boolean readOnly) {
        super(baseContext);

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        setContentDescription("RadioButtonGroup");

        this.readOnly = readOnly;
        this.canvas = canvas;
        this.valueSource = valueSource;
        this.refreshable = refreshable;
        this.listener = listener;
    }

    public void populate(AnswerSet answerSet, int index) {
        rebuildOptions(answerSet, index);
    }

    /**
     * Clearing the list, the index and the views first keeps positions aligned. The index argument
     * picks the AnswerSet entry whose color, gravity, enabled and required flags and options apply
     * to every row.
     */
    public void rebuildOptions(AnswerSet answerSet, int index) {
        // make sure the array is clean before rebuilding
        options.clear();
        checkedIndex = -1;
        removeAllViews();

        Color2 color = answerSet.getColor(index);
        byte gravity = answerSet.getGravity(index);

        boolean enabled = answerSet.isEnabled(index);
        required = answerSet.isRequired(index);
        ChoiceOption[] options = answerSet.getChoiceOptions(index);

        for (int i = 0; i < options.length; i++) {
            ChoiceOption choiceOption = options[i];
            this.options.add(choiceOption);

            RadioOption radioBtn = new RadioOption(getContext());
            radioBtn.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

            // An option flagged primary starts selected; if several are primary, checkedIndex ends
            // on the last of them.
            boolean isSelected = choiceOption.isPrimary();
            // readOnly goes into RadioOption's monochrome parameter, and this group becomes each
            // row's click listener.
            radioBtn.bind(null, isSelected, enabled, this.readOnly, choiceOption.getLabel(), color, gravity, this.valueSource, this);
            if (choiceOption.isPrimary()) {
                checkedIndex = i;
            }

            // The tag carries the row's position back to onItemSelected.
            radioBtn.setTag(R.id.tag_view_index, i);
            if(AccessibilityHelper.isAccessibilityEnabled()) {
                AccessibilityHelper.setDescription(radioBtn, true, choiceOption.getDisplayText(), choiceOption.isUseLabel(), false);
            }

            addView(radioBtn);
            if (isSelected) {
                check(radioBtn.getId());
            }
        }
    }

    @Override
    public boolean isInvalid() {
        // A required group with no options counts as valid; required, three options and none
        // chosen gives true.
        return required && checkedIndex == -1 && options.size() > 0;
    }

    public String getCheckedRadioButtonKey() {
        if (checkedIndex != -1) {
            return options.get(checkedIndex).getValue();
        } else {
            return null;
        }
    }

    public void setInputErrorCallback(ValueListener callback) {
        this.errorCallback = callback;
    }

    @Override
    public void onItemSelected(View view, Object info) {
        // The rows track selection through setSelected, so the previous row's mark has to be
        // cleared before the new one is set.
        if (checkedIndex > -1) {
            ((RadioOption) getChildAt(checkedIndex)).setSelected(false);
        }

        int index = (int) view.getTag(R.id.tag_view_index);
        checkedIndex = index;
        ((RadioOption) getChildAt(checkedIndex)).setSelected(true);

        if (listener != null) {
            listener.onItemSelected(this, options.get(index).getValue());
        }

        if (errorCallback != null) {
            // The group's index comes from its own tag; when that tag is absent the callback is
            // skipped.
            Integer groupIndex = (Integer) getTag(R.id.tag_view_index);
            if (groupIndex != null) {
                errorCallback.onValueSelected(groupIndex);
            }
        }
    }

}
