/*
 * A row of short fixed-width text boxes in a FlowLayout, with a separator text between neighbours,
 * that acts as one input whose value is the box texts joined by a currency sign. init must run
 * first, because it creates the container and the box list and then calls rebuild, which can be
 * called again to replace the boxes. Each box reports value changes back to this object.
 * onItemSelected and onViewAdded then revalidate through an external validator and pass the joined
 * value to the selection listener only when validation passes. onViewRemoved, onViewSelected,
 * onFocusChange and refresh move focus between the boxes.
 */
package app.ui.fields;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.radio.BaseScreenView;
import app.radio.ErrorSource;
import app.radio.ErrorTextProvider;
import app.radio.InputValidator;
import app.radio.Refreshable;
import app.radio.SelectionListener;
import app.radio.ValueListener;
import app.radio.ViewEventListener;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;
import app.radio.FlowLayout;
import app.util.StringUtil;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText2;

import java.util.ArrayList;

public class MultiInputField extends LinearLayout implements Refreshable, InputValidator, ErrorSource, SelectionListener, ViewEventListener, View.OnFocusChangeListener, ErrorTextProvider {
    /**
     * Boxes in on-screen order. Index i also becomes the box's view id, so focus chaining and the
     * validator's error array line up with this list.
     */
    private ArrayList<TextItemEditText2> inputBoxes;
    private ViewEventListener navigationListener;
    private Canvas2 theme;
    /**
     * Input mode from init, passed to the validator, to every box and to the keyboard helper.
     */
    private byte layoutMode;
    private SelectionListener valueChangeListener;
    private boolean focusFirstOnGain;
    private boolean validationEnabled;
    private boolean required;
    private boolean readOnly;
    /**
     * Maximum character count per box, indexed like inputBoxes; it also sets each box's width.
     */
    private int[] inputLengths;
    private FlowLayout container;
    private int edgePadding;
    private boolean inlineMode;
    private String errorText;
    /**
     * Result of the last validate(): true when the validator returned no errors.
     */
    private boolean valid = false;
    private ValueListener inputErrorCallback;
    private screen.Refreshable dataBinding;
    private ValueSource textStyle;

    public MultiInputField(Context context) {
        super(context);
    }

    @Override
    public boolean hasError() {
        // Returns the valid flag from the last validate() call rather than running validation
        // again.
        return valid;
    }

    @Override
    public void validate() {
        final int inputCount = inputBoxes.size();
        // With no boxes nothing is validated, and valid keeps its previous value.
        if (inputCount == 0) return;
        String[] inputValues = new String[inputCount];
        for (int i = 0; i < inputCount; i++) {
            inputValues[i] = inputBoxes.get(i).getText().toString();
        }
        // A null result means every box passed. Otherwise errors is read by box index, so it must
        // hold at least one entry per box.
        String[] errors = app.form3.InputValidator.validateInputBoxes(ZenlaroClientProxy.getInstance().getLocalizer(), inputValues, inputLengths, required, layoutMode, focusFirstOnGain);
        for (int i = 0; i < inputCount; i++) {
            if (errors == null) {
                inputBoxes.get(i).setValidationError(null);
            } else {
                inputBoxes.get(i).setValidationError(errors[i]);
            }
        }

        valid = (errors == null);
        // The index callback fires only when validation passed and the boxes are not all blank (or
        // blank checking is off). It passes the index stored in the view tag, and a missing tag
        // skips it.
        if (valid && !isInvalid() && inputErrorCallback != null) {
            Integer viewIndex = (Integer) getTag(R.id.tag_view_index);
            if (viewIndex != null) {
                inputErrorCallback.onValueSelected(viewIndex);
            }
        }
    }

    @Override
    public boolean isInvalid() {
        // Returns true only when validation is enabled and every box is blank; an empty box list
        // with validation enabled also gives true.
        if (!validationEnabled) {
            return false;
        }
        for (TextItemEditText2 inputBox : inputBoxes) {
            if (!StringUtil.isBlank(inputBox.getText().toString())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clearFocus() {
        // Only the first focused box is cleared, and the superclass clearFocus is not called.
        for (TextItemEditText2 editText : inputBoxes) {
            if (editText.hasFocus()) {
                editText.clearFocus();
                break;
            }
        }
    }

    @Override
    public void refresh() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms later. It focuses the first box and may show the keyboard only when
                // no box already has focus, so an active box keeps its focus.
                if (MultiInputField.this.inputBoxes.size() > 0) {
                    boolean hasFocus = false;
                    for (TextItemEditText item : MultiInputField.this.inputBoxes) {
                        if (item.hasFocus()) {
                            hasFocus = true;
                            break;
                        }
                    }

                    if (!hasFocus) {
                        MultiInputField.this.inputBoxes.get(0).requestFocus();
                        KeyboardHelper.showKeyboardIfNeeded(MultiInputField.this.inputBoxes.get(0), MultiInputField.this.layoutMode);
                    }
                }
            }
        }, 200);
    }

    public void init(byte inputMode, boolean validate, boolean autoSelect, int countFields, String[] values, int[] defaultValues, String radixString, boolean useInputValidator, boolean hideNumbers, Color2 color, byte alignment, boolean underline, int fontSize, boolean currencyFlag, Canvas2 valueSource, ValueSource fontProvider, screen.Refreshable canWrite, SelectionListener selectionCallback, BaseScreenView enterAction, ViewEventListener meta, boolean fixedWidth) {
        // The fixedWidth argument is stored as readOnly and handed to each box in configure.
        this.readOnly = fixedWidth;
        errorText = ZenlaroClientProxy.getInstance().getLocalizer().strip("invalid-value");
        this.navigationListener = meta;
        this.dataBinding = canWrite;
        valueChangeListener = selectionCallback;
        this.theme = valueSource;
        this.textStyle = fontProvider;
        edgePadding = (int) DisplayUtils.dpToPx(6.0F);
        layoutMode = inputMode;
        container = new FlowLayout(getContext());
        addView(container);
        inputBoxes = new ArrayList<>();
        setVerticalGravity(Gravity.CENTER);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        inlineMode = currencyFlag;
        // Validation runs right after building, so valid and the box errors reflect the initial
        // values before any edit.
        rebuild(validate, autoSelect, countFields, values, defaultValues, radixString, useInputValidator, hideNumbers, color, alignment, underline, fontSize);
        validate();
    }

    @Override
    public String getErrorText() {
        return errorText;
    }

    public ArrayList<TextItemEditText2> getInputBoxes() {
        return inputBoxes;
    }

    public String getValue() {
        // Example: boxes holding "12", "" and "7" give "12¤¤7". A single box gives its text with
        // no separator, and no boxes give an empty string.
        StringBuffer value = new StringBuffer();
        final int inputCount = inputBoxes.size();
        for (int i = 0; i < inputCount; i++) {
            TextItemEditText textBox = inputBoxes.get(i);
            value.append(textBox.getText().toString());
            if (i < inputCount - 1) {
                // Box values are joined with the currency sign as separator
                value.append("\u00a4");
            }
        }
        return value.toString();
    }

    public void focusLast() {
        int inputCount = inputBoxes.size();
        if (inputCount > 0) {
            // Only sets the Done IME action on the last box; it does not move focus.
            ViewStyleHelper.setImeAction(inputBoxes.get(inputCount - 1), EditorInfo.IME_ACTION_DONE);
        }
    }

    public void rebuild(boolean validate, boolean autoSelect, int countFields, String[] values, int[] defaultValues, String radixString,
                        boolean useInputValidator, boolean hideNumbers, Color2 color, byte alignment, boolean underline, int fontSize) {
        // Old boxes and separators are dropped first. removeAllViewsInLayout removes them without
        // requesting a layout, and the addView calls below request one.
        inputBoxes.clear();
        container.removeAllViewsInLayout();
        setFocusable(false);
        setFocusableInTouchMode(false);
        validationEnabled = validate;
        focusFirstOnGain = autoSelect;
        required = useInputValidator;
        inputLengths = defaultValues;
        // Alignment 0 is left, 1 right and 2 centred; any other value falls back to left. Every
        // case is also vertically centred.
        switch (alignment) {
            case 0:
                container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 1:
                container.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;
            default:
                container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        // values and inputLengths (the defaultValues argument) must each have at least countFields
        // entries, or the indexing throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < countFields; i++) {
            final TextItemEditText2 textBox = new TextItemEditText2(getContext(), layoutMode, required, inputLengths[i], this, this, this);
            inputBoxes.add(textBox);
            textBox.setGravity(Gravity.CENTER_VERTICAL);
            textBox.configure(layoutMode, validate, autoSelect, values[i], color, alignment, underline, fontSize, inlineMode, dataBinding, theme, textStyle, null, false, readOnly);
            textBox.setValueChangeListener(this);
            if (AccessibilityHelper.isAccessibilityEnabled()) {
                AccessibilityHelper.setAccessible(textBox, true, false);
            }

            // Ids are the box indexes 0, 1, 2 and so on, so setNextFocusDownId(i + 1) points every
            // box but the last at its right neighbour.
            textBox.setId(i);
            if (i < countFields - 1) {
                textBox.setNextFocusDownId(i + 1);
            }

            ViewStyleHelper.setMaxLength(textBox, inputLengths[i]);
            ViewStyleHelper.setEditTextStyleWithGravity(textBox, color, (byte) 2);
            // Box width fits one character more than the maximum input length
            StringBuilder charsSample = new StringBuilder("X");
            for (int j = 0; j < inputLengths[i]; j++) {
                charsSample.append("X");
            }

            // Example: a maximum length of 3 measures "XXXX" with the box's paint, then adds the
            // left and right padding to get the pixel width.
            int boxWidth = textBox.getPaddingLeft() + (int) textBox.getPaint().measureText(charsSample.toString()) + textBox.getPaddingRight();
            textBox.setLayoutParams(new FlowLayout.FlowLayoutParams(boxWidth, LayoutParams.WRAP_CONTENT));
            ViewUtils.setBackgroundDrawable(textBox, ViewFactory.createTextFieldDrawable(theme, underline, fontSize, autoSelect));
            container.addView(textBox);
            // Separators go only between boxes, so n boxes get n − 1 separator labels showing
            // radixString.
            if (i + 1 < countFields) {
                TextView textView = new TextView(getContext());
                ViewStyleHelper.applyTextStyleWithColor(textView, color, (byte) 2, color.getColor());
                textView.setTextColor(color.getColor());
                textView.setText(radixString);
                textView.setLayoutParams(new FlowLayout.FlowLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                container.addView(textView);
            }
        }

        for (TextItemEditText2 textBox : inputBoxes) {
            // When hideNumbers is set, every box shows masked characters through the password
            // transformation; the stored text is unchanged.
            if (hideNumbers) {
                textBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    @Override
    public void onViewAdded(View view) {
        // Also ViewGroup's hook for a child added (init's container, before inputBoxes exists):
        // only a box's focus loss counts.
        if (!(view instanceof TextItemEditText2)) {
            return;
        }
        // While any box still holds focus nothing happens. Validation and reporting run once focus
        // has left every box.
        for (TextItemEditText2 editText : inputBoxes) {
            if (editText.hasFocus()) {
                return;
            }
        }
        validate();
        if (valid && valueChangeListener != null) {
            valueChangeListener.onItemSelected(this, getValue());
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // With focusFirstOnGain set, focus gained by this view is passed on to the first box.
        if (hasFocus && focusFirstOnGain && inputBoxes.size() > 0) {
            inputBoxes.get(0).requestFocus();
        }
    }

    @Override
    public void onViewRemoved(View view) {
        // Acts only when the view is a box. Focus moves from the focused box to the next one, and
        // from the last box the navigation listener gets onViewRemoved with this field.
        int inputCount = inputBoxes.size();
        for (int i = 0; i < inputCount; i++) {
            TextItemEditText textBox = inputBoxes.get(i);
            if (textBox.hasFocus() && view instanceof TextItemEditText2) {
                if (i + 1 < inputCount) {
                    textBox = inputBoxes.get(i + 1);
                    textBox.requestFocus();
                } else {
                    navigationListener.onViewRemoved(this);
                }
                break;
            }
        }
    }

    @Override
    public void onViewSelected(View view) {
        int inputCount = inputBoxes.size();
        // Needs two or more boxes. If the focused box is empty and not the first, focus steps back
        // to the previous box; otherwise nothing changes.
        if (inputCount < 2) return;
        for (int i = 0; i < inputCount; i++) {
            TextItemEditText editText = inputBoxes.get(i);
            if (editText.hasFocus() && i + 1 > 0) {
                if (editText.getText().length() == 0 && i > 0) {
                    inputBoxes.get(i - 1).requestFocus();
                }
                break;
            }
        }
    }

    public void setInputErrorCallback(ValueListener listener) {
        inputErrorCallback = listener;
    }

    @Override
    public void onItemSelected(View view, Object value) {
        // Any value change in a box revalidates the whole group, and the joined value is reported
        // only when validation passes.
        validate();
        if (valid && valueChangeListener != null) {
            valueChangeListener.onItemSelected(this, getValue());
        }
    }
}
