/*
 * Builds a horizontal stepper row from a value view and minus and plus buttons, placed in an order
 * set by the border code. configure must run first. It stores the field settings, loads the button
 * drawables and creates the value view: an editable TextItemEditText for field type 21, a
 * read-only ValueTextView for any other type. It then calls bind, which can run again later to
 * rebind values and re-add the children. For type 21, text edits, button clicks and selection
 * callbacks all rerun the range check, redraw the edit background as valid or invalid, and report
 * to the value-change listener and to an optional input-error callback keyed by the view's index
 * tag.
 */
package app.ui.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityHelper;

import app.base.label.ValueTextView;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.radio.BaseScreenView;
import app.radio.ErrorSource;
import app.radio.InputValidator;
import app.radio.Refreshable;
import app.radio.SelectionListener;
import app.radio.ValueListener;
import app.radio.ViewEventListener;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.FontSizes;
import app.ui.style.ViewFactory;
import app.util.StringUtil;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

public class FormFieldView extends LinearLayout implements Refreshable, InputValidator, ErrorSource, View.OnClickListener, View.OnFocusChangeListener, SelectionListener {
    /**
     * Kept from configure so that bind can pass it on to the edit text's bindField.
     */
    private boolean useCompactIcons;
    protected int unit;
    protected int precision;
    protected int scale;
    /**
     * Set by bind from its highlight flag. Together with maxValue it goes to the text-field
     * drawable factories and to bindField.
     */
    protected boolean minValue;
    /**
     * Set by bind from its selectionColor argument.
     */
    protected int maxValue;
    protected boolean editable;
    protected boolean required;
    protected byte fieldType;
    protected boolean hasIcons;
    protected ZenlaroCompoundButton plusButton;
    protected ZenlaroCompoundButton minusButton;
    protected TextView valueView;
    /**
     * Gets the current text after every editable click. For type 21 it also gets the text after a
     * passing range check, or after any check in a table stepper.
     */
    protected SelectionListener valueChangeListener;
    protected BaseScreenView clickListener;
    protected ViewEventListener actionHandler;

    protected int spacing;
    protected screen.Refreshable formatter;

    protected Canvas2 iconSetA;
    protected ValueSource iconSetB;
    protected StateListDrawable minusIconEnabled;
    protected StateListDrawable minusIconDisabled;
    protected StateListDrawable plusIconEnabled;
    protected StateListDrawable plusIconDisabled;
    /**
     * Filled once in configure from the localizer and returned unchanged by getErrorText.
     */
    private String errorText;
    /**
     * Optional. Told, by view index, whether the stepper value is out of range or accepted.
     */
    private ValueListener inputErrorCallback;
    private app.tablefield.event.CellCallback tableFieldSelectListener;
    /**
     * Set through setIsUsedInTableForm. Together with type 21 it lets failing values still reach
     * valueChangeListener.
     */
    private boolean usedInTableForm = false;

    public FormFieldView(Context context) {
        super(context);
    }

    /**
     * Only a type-21 field placed in a table form qualifies. Such a stepper forwards its text to
     * valueChangeListener even when the range check fails.
     */
    private boolean isTableStepper() {
        return fieldType == 21 && usedInTableForm;
    }

    /**
     * Called from bind with the editable flag, so a read-only field shows the disabled drawables
     * on both buttons.
     */
    private void updateButtonIcons(boolean enabled) {
        if (enabled) {
            ViewUtils.setBackgroundDrawable(minusButton, minusIconEnabled);
            ViewUtils.setBackgroundDrawable(plusButton, plusIconEnabled);
        } else {
            ViewUtils.setBackgroundDrawable(minusButton, minusIconDisabled);
            ViewUtils.setBackgroundDrawable(plusButton, plusIconDisabled);
        }
    }

    /**
     * Takes six bitmaps from the glyph source, either the compact set or the full-size set. Each
     * enabled drawable pairs the icon fetched with false and the icon fetched with true. Each
     * disabled drawable passes the same bitmap twice.
     */
    private void loadButtonIcons(ValueSource sortIconSource, boolean compact) {
        Bitmap plusBmpEnabled1;
        Bitmap plusBmpEnabled2;
        Bitmap plusBmpDisabled;
        Bitmap minusBmpEnabled1;
        Bitmap minusBmpEnabled2;
        Bitmap minusBmpDisabled;
        if (compact) {
            minusBmpEnabled1 = (Bitmap) sortIconSource.getCompactMinusIcon(false);
            minusBmpEnabled2 = (Bitmap) sortIconSource.getCompactMinusIcon(true);
            minusBmpDisabled = (Bitmap) sortIconSource.getCompactMinusDisabledIcon();
            plusBmpEnabled1 = (Bitmap) sortIconSource.getCompactPlusIcon(false);
            plusBmpEnabled2 = (Bitmap) sortIconSource.getCompactPlusIcon(true);
            plusBmpDisabled = (Bitmap) sortIconSource.getCompactPlusDisabledIcon();
        } else {
            minusBmpEnabled1 = (Bitmap) sortIconSource.getMinusIcon(false);
            minusBmpEnabled2 = (Bitmap) sortIconSource.getMinusIcon(true);
            minusBmpDisabled = (Bitmap) sortIconSource.getMinusDisabledIcon();
            plusBmpEnabled1 = (Bitmap) sortIconSource.getPlusIcon(false);
            plusBmpEnabled2 = (Bitmap) sortIconSource.getPlusIcon(true);
            plusBmpDisabled = (Bitmap) sortIconSource.getPlusDisabledIcon();
        }

        minusIconEnabled = ViewFactory.createBitmapStateDrawable(minusBmpEnabled1, minusBmpEnabled2);
        minusIconDisabled = ViewFactory.createBitmapStateDrawable(minusBmpDisabled, minusBmpDisabled);

        plusIconEnabled = ViewFactory.createBitmapStateDrawable(plusBmpEnabled1, plusBmpEnabled2);
        plusIconDisabled = ViewFactory.createBitmapStateDrawable(plusBmpDisabled, plusBmpDisabled);
    }

    // True when the stepper value passes range validation; other field types always pass.
    @Override
    public boolean hasError() {
        if (fieldType == 21) {
            TextItemEditText edit = (TextItemEditText) valueView;
            String errorMessage = app.form3.InputValidator.validateStepperRange(
                    ZenlaroClientProxy.getInstance().getLocalizer(),
                    edit.getText().toString(),
                    precision,
                    this.scale,
                    editable
            );
            // A blank message from the range check means the text is inside the allowed range.
            return StringUtil.isBlank(errorMessage);
        }
        return true;
    }

    @Override
    public boolean isInvalid() {
        // A required field with blank text counts as invalid. A field that is not required never
        // does.
        return required && StringUtil.isBlank(valueView.getText().toString());
    }

    @Override
    public void refresh() {
        // After 200 ms, an EditText value view that lacks focus takes it and may open the keyboard
        // for the field type. A label value view is left alone.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (valueView != null && (valueView instanceof EditText)) {
                    if (!valueView.hasFocus()) {
                        valueView.requestFocus();
                        KeyboardHelper.showKeyboardIfNeeded(valueView, fieldType);
                    }
                }
            }
        }, 200);
    }

    /**
     * Reruns the range check on the current text and reports the result to inputErrorCallback. It
     * then stores the message on the edit text and picks the normal or invalid background from
     * edit.hasError(). Other field types are untouched.
     */
    protected void updateValidation() {
        if (fieldType == 21) {
            ValidatedEditText edit = (ValidatedEditText) valueView;
            String text = edit.getText().toString();
            String errorMessage = app.form3.InputValidator.validateStepperRange(
                    ZenlaroClientProxy.getInstance().getLocalizer(),
                    text,
                    precision,
                    this.scale,
                    editable
            );
            if (this.inputErrorCallback != null) {
                boolean isError = !StringUtil.isBlank(errorMessage);
                // Index stored as a view tag by the owner. Without it, no callback is made.
                Integer idx = (Integer) getTag(R.id.tag_view_index);
                if (idx != null) {
                    if (isError) {
                        // An out-of-range value sends its message. An in-range value is reported
                        // as accepted only if the field is not a blank required one, so a blank
                        // required field triggers neither call.
                        inputErrorCallback.onValueChanged(idx, errorMessage);
                    } else if (!isInvalid() && !isError) {
                        inputErrorCallback.onValueSelected(idx);
                    }
                }
            }

            edit.setErrorText(errorMessage);

            Drawable d;
            // hasError() is true for a valid value.
            if (edit.hasError()) {
                d = ViewFactory.createTextFieldDrawable(this.iconSetA, this.minValue, this.maxValue, this.editable);
            } else {
                d = ViewFactory.createInvalidTextFieldDrawable(this.iconSetA, this.minValue, this.maxValue, this.editable);
            }
            ViewUtils.setBackgroundDrawable(edit, d);
        }
    }

    @Override
    public String getErrorText() {
        return this.errorText;
    }

    /**
     * Null for any field type other than 21, because their value view is a label.
     */
    public TextItemEditText getStepperEditText() {
        return fieldType == 21 ? (TextItemEditText) this.valueView : null;
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    public View getValueView() {
        return valueView;
    }

    /**
     * Must run before bind, clicks or focus callbacks, since it creates the buttons and the
     * valueView that every other method uses. The value, required flag and style inputs pass
     * straight through to bind at the end.
     */
    public void configure(byte fieldType, boolean required, String value, int precision, int scale, byte border, int unit, boolean highlight, int selectionColor, Color2 textStyle,
                          byte align, boolean editable, boolean compactIcons, boolean hasIcons, Canvas2 iconSet,
                          ValueSource glyphSource, screen.Refreshable formatter, SelectionListener valueChangeListener,
                          BaseScreenView clickListener,
                          ViewEventListener actionHandler, String style, boolean la) {
        // Message looked up under the key invalid-value. This is what getErrorText returns.
        errorText = ZenlaroClientProxy.getInstance().getLocalizer().strip("invalid-value");

        this.fieldType = fieldType;
        this.editable = editable;
        this.required = required;
        this.formatter = formatter;
        this.actionHandler = actionHandler;

        this.iconSetA = iconSet;
        this.iconSetB = glyphSource;
        this.unit = unit;
        this.precision = precision;
        this.scale = scale;

        this.valueChangeListener = valueChangeListener;
        this.clickListener = clickListener;

        // A 6 dp gap that bind uses as the right margin between children.
        this.spacing = (int) DisplayUtils.dpToPx(6);
        this.hasIcons = hasIcons;
        this.useCompactIcons = compactIcons;

        this.setOrientation(HORIZONTAL);
        // The row itself can hold focus, so onFocusChange, registered by bind for editable fields,
        // can hand focus on to the value view.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        loadButtonIcons(glyphSource, compactIcons);

        this.minusButton = new ZenlaroCompoundButton(this.getContext());
        LayoutParams minusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        minusParams.gravity = Gravity.CENTER;
        this.minusButton.setLayoutParams(minusParams);
        // Both buttons route clicks to onClick, which tells them apart by identity.
        this.minusButton.setOnClickListener(this);

        this.plusButton = new ZenlaroCompoundButton(this.getContext());
        LayoutParams plusParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        plusParams.gravity = Gravity.CENTER;
        this.plusButton.setLayoutParams(plusParams);
        this.plusButton.setOnClickListener(this);

        if (this.fieldType == 21) {
            // Every delayed text update revalidates and may notify valueChangeListener, which is
            // dereferenced here without a null check.
            TextItemEditText edit = new TextItemEditText(this.getContext()) {
                @Override
                public void onDelayedUpdate(boolean force) {
                    updateValidation();

                    // hasError() is true when the range check passes. A passing value goes to
                    // valueChangeListener when hasIcons is set, and then the table check below is
                    // skipped.
                    if (hasError()) {
                        if (FormFieldView.this.hasIcons) {
                            FormFieldView.this.valueChangeListener.onItemSelected(FormFieldView.this, getText().toString());
                            return;
                        }
                    }

                    if (!hasError() && isTableStepper()) {
                        FormFieldView.this.valueChangeListener.onItemSelected(FormFieldView.this, getText().toString());
                    }
                }
            };
            // Width 1 px, weight 1. The edit text takes whatever width the two wrap-content buttons
            // leave.
            LayoutParams editParams = new LayoutParams(1, LayoutParams.WRAP_CONTENT, 1);
            editParams.gravity = Gravity.CENTER_VERTICAL;
            edit.setLayoutParams(editParams);
            // The field listens to its own edit text, so selections made there come back through
            // onItemSelected.
            edit.setValueChangeListener(this);

            valueView = edit;
        } else {
            // Any other field type shows the value in a read-only label, using the same
            // fill-the-remaining-width layout.
            ValueTextView label = new ValueTextView(this.getContext());
            LayoutParams labelParams = new LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelParams.gravity = Gravity.CENTER_VERTICAL;
            label.setLayoutParams(labelParams);

            valueView = label;
        }

        bind(value, precision, scale, this.unit, border, required, editable, textStyle, align, selectionColor, highlight, style, la);
    }

    /**
     * The table-cell form of configure: compact button icons, and no view-event handler, as a
     * table cell is not added to or removed from a form.
     */
    public void initTableCell(byte fieldType, String value, int precision, int scale, byte border, int unit,
                              boolean highlight, int selectionColor, Color2 textStyle, byte align, boolean editable,
                              boolean hasIcons, Canvas2 iconSet, ValueSource glyphSource, screen.Refreshable formatter,
                              SelectionListener valueChangeListener, BaseScreenView clickListener, String style,
                              boolean la) {
        configure(fieldType, false, value, precision, scale, border, unit, highlight, selectionColor, textStyle, align,
                editable, true, hasIcons, iconSet, glyphSource, formatter, valueChangeListener, clickListener, null,
                style, la);
    }

    /**
     * Clears the children and re-adds them, so it can be called repeatedly with a new value. It
     * relies on configure having created valueView and both buttons. The description and la
     * arguments feed bindField and the accessibility description.
     */
    public void bind(String value, int precision, int scale, int unit,
                     byte border, boolean required, boolean editable,
                     Color2 textStyle, byte align, int selectionColor, boolean highlight, String description, boolean la) {
        removeAllViewsInLayout();

        this.editable = editable;
        this.required = required;
        this.unit = unit;
        this.precision = precision;
        this.scale = scale;

        this.minValue = highlight;
        this.maxValue = selectionColor;

        // Only editable fields react to focus changes on the row.
        this.setOnFocusChangeListener(editable ? this : null);

        updateButtonIcons(editable);

        if (this.fieldType == 21) {
            TextItemEditText edit = (TextItemEditText) this.valueView;

            // Passes type 21 and the stored settings down. The icon sources and the formatter come
            // from fields set in configure, not from bind's arguments.
            edit.bindField(
                    (byte) 21,
                    (byte) 0,
                    this.required,
                    this.editable,
                    this.minValue,
                    this.maxValue,
                    value,
                    textStyle,
                    align,
                    hasIcons,
                    formatter,
                    iconSetA,
                    iconSetB,
                    description,
                    la,
                    useCompactIcons,
                    false);
            edit.setValueChangeListener(this);

            // Validates the freshly bound value so the background reflects it straight away.
            updateValidation();

            ViewStyleHelper.setEditTextStyleWithGravity(edit, textStyle, align);
        } else {
            TextView label = this.valueView;
            // The selection color is applied only when highlight is set. Otherwise the label's
            // background is left as it was.
            if (highlight) {
                label.setBackgroundColor(selectionColor);
            }
            label.setText(value);
            label.setMinimumHeight(FontSizes.lineHeightBold);
            int padding = (int) DisplayUtils.dpToPx(4);
            label.setPadding(padding, 0, padding, 0);
            ViewStyleHelper.applyTextViewStyleAligned(label, textStyle, align);
        }

        // The border code picks the child order. Code 0 gives value, minus, plus. Code 1 gives
        // minus, plus, value. Any other code puts the value between minus and plus. In every case,
        // the right margin of spacing goes on the first two children.
        switch (border) {
            case 0:
                ((LayoutParams) this.valueView.getLayoutParams()).setMargins(0, 0, this.spacing, 0);
                ((LayoutParams) this.minusButton.getLayoutParams()).setMargins(0, 0, this.spacing, 0);
                this.addView(this.valueView);
                this.addView(this.minusButton);
                this.addView(this.plusButton);
                break;
            case 1:
                ((LayoutParams) this.minusButton.getLayoutParams()).setMargins(0, 0, this.spacing, 0);
                ((LayoutParams) this.plusButton.getLayoutParams()).setMargins(0, 0, this.spacing, 0);
                this.addView(this.minusButton);
                this.addView(this.plusButton);
                this.addView(this.valueView);
                break;
            default:
                ((LayoutParams) this.minusButton.getLayoutParams()).setMargins(0, 0, this.spacing, 0);
                ((LayoutParams) this.valueView.getLayoutParams()).setMargins(0, 0, this.spacing, 0);
                this.addView(this.minusButton);
                this.addView(this.valueView);
                this.addView(this.plusButton);
                break;
        }

        // Both buttons are marked accessible whenever accessibility is on. Only the stepper's
        // value view gets a spoken description.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            if (this.minusButton != null) {
                accessibility.AccessibilityHelper.setAccessible(this.minusButton, true, false);
            }
            if (this.plusButton != null) {
                accessibility.AccessibilityHelper.setAccessible(this.plusButton, true, false);
            }
            if (this.fieldType == 21 && this.valueView != null) {
                accessibility.AccessibilityHelper.setDescription(this.valueView, this.editable, description, la);
            }
        }
    }

    /**
     * Does nothing when the field is not editable. Plus and minus each ask the validator for a new
     * integer, computed from the current text, unit, precision and scale.
     */
    @Override
    public void onClick(View v) {
        if (!editable) {
            return;
        }

        String text = valueView.getText().toString();
        // Integer.MIN_VALUE means no new value. It stays set if another view sent the click, or if
        // the validator returns that value.
        int selected = Integer.MIN_VALUE;

        if (v == plusButton) {
            selected = app.form3.InputValidator.clampParsedInt(text, unit, precision, scale);
        } else if (v == minusButton) {
            selected = app.form3.InputValidator.clampParsedIntMin(text, unit, precision, scale);
        }

        // Validation here runs on the text as it was before the new value is written below.
        updateValidation();
        BaseScreenView listener = clickListener;
        if (listener != null) {
            listener.clearComponentFocus();
        }
        KeyboardHelper.hideKeyboard(v);

        // A new value is written and reported as accepted by index. The value-change listener
        // below is told on every editable click, whether or not a new value was set.
        if (selected != Integer.MIN_VALUE) {
            valueView.setText(String.valueOf(selected));
            if (this.inputErrorCallback != null) {
                Integer idx = (Integer) getTag(R.id.tag_view_index);
                if (idx != null) {
                    inputErrorCallback.onValueSelected(idx);
                }
            }
        }

        if (this.valueChangeListener != null) {
            valueChangeListener.onItemSelected(this, getValue());
        }
    }

    /**
     * The table cell callback hears every change first. Gaining focus passes it to a focusable
     * value view. Any other case, including gaining focus without such a view, clears component
     * focus.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (tableFieldSelectListener != null) {
            tableFieldSelectListener.onFocusChanged(this, hasFocus);
        }
        if (hasFocus && valueView != null && valueView.isFocusable()) {
            valueView.requestFocus();
        } else {
            BaseScreenView listener = clickListener;
            if (listener != null) {
                listener.clearComponentFocus();
            }

            // A table cell (initTableCell) has no view-event handler to tell.
            if (this.fieldType == 20 && actionHandler != null) {
                // Only field type 20 reports itself removed when it loses focus.
                actionHandler.onViewRemoved(this);
            }
        }
    }

    public void setTableFieldSelectListener(app.tablefield.event.CellCallback tableFieldSelectListener) {
        this.tableFieldSelectListener = tableFieldSelectListener;
    }

    public void setInputErrorCallback(ValueListener inputErrorCallback) {
        this.inputErrorCallback = inputErrorCallback;
    }

    public void setIsUsedInTableForm(boolean tableForm) {
        this.usedInTableForm = tableForm;
    }

    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    @Override
    public void onItemSelected(View anchorView, Object info) {
        if (fieldType == 21) {
            ValidatedEditText edit = (ValidatedEditText) valueView;
            String errorMessage = app.form3.InputValidator.validateStepperRange(
                    ZenlaroClientProxy.getInstance().getLocalizer(),
                    this.getValue(),
                    this.precision,
                    this.scale,
                    this.editable
            );

            edit.setErrorText(errorMessage);

            Drawable d;
            // hasError() is true for a valid value.
            if (edit.hasError()) {
                d = ViewFactory.createTextFieldDrawable(this.iconSetA, this.minValue, this.maxValue, this.editable);
            } else {
                d = ViewFactory.createInvalidTextFieldDrawable(this.iconSetA, this.minValue, this.maxValue, this.editable);
            }
            ViewUtils.setBackgroundDrawable(edit, d);

            if (edit.hasError() || isTableStepper()) {
                if (valueChangeListener != null) {
                    valueChangeListener.onItemSelected(this, edit.getText().toString());
                }
            }
        }
    }
}
