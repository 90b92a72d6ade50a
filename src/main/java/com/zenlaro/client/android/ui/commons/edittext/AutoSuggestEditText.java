package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import accessibility.AccessibilityHelper;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;

import app.util.StringUtil;

import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;

import app.core2.ZenlaroClientProxy;

import screen.Refreshable;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Special EditText field that has a list of possible values a user can select from.
 */
public class AutoSuggestEditText extends TextItemEditText implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Null until initField receives a non-empty array. refreshSuggestions replaces it with a
     * fixed-size list backed by the caller's array.
     */
    protected List<String> suggestions;
    /**
     * The array last given to refreshSuggestions, held by reference. Its contents are compared to
     * skip an identical refresh.
     */
    private String[] lastSuggestions;
    private Theme fieldListener;
    private SuggestionAdapter adapter;
    /**
     * Own record of the drop-down state. showDropDown returns early while it is true and the popup
     * is showing, and only dismissDropDown clears it.
     */
    boolean popupShown;

    public AutoSuggestEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // creates the dropdown adapter for the current suggestions
    private void createAdapter(final byte matchMode) {
        adapter = new SuggestionAdapter(getContext(), android.R.layout.simple_list_item_1, suggestions, matchMode, layoutMode) {
            @Override
            public void onResultsFiltered(List<String> filteredSuggestions) {
                // gets called by the SuggestionAdapter on results filtered
                // we need to adjust the drop down width so the whole text is visible
                int offset = getAutosuggestViewPadding();
                // Field width; the drop-down is never narrower than this once a suggestion exists.
                int width = AutoSuggestEditText.this.getMeasuredWidth();

                // Example: field 300 px, suggestions 200, 450 and 350 px. Widths go 300, then 450,
                // then stay at 450, giving 450 + offset. With no suggestions the width is just the
                // offset.
                int maxTextWidth = 0;
                for (String string : filteredSuggestions) {
                    // Scale to fit for very long labels (no ellipsize support in AutoSuggest dropdown)
                    // Also limits excessive measuring
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    // Capped at the display width so very long labels don't make the drop-down
                    // wider than the screen.
                    int paintWidth = Math.min(AutoSuggestEditText.this.measureTextWidth(string), metrics.widthPixels);
                    if (maxTextWidth <= paintWidth && paintWidth >= width) {
                        maxTextWidth = paintWidth;
                    } else {
                        // Width should be at least field width.
                        maxTextWidth = Math.max(width, maxTextWidth);
                    }
                }

                // calculate the necessary width for the dropdown such the longest suggestion fits.
                AutoSuggestEditText.this.setDropDownWidth(maxTextWidth + offset);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView result = (TextView) super.getView(position, convertView, parent);
                // Every row gets the field's height, text color, text size and typeface.
                setAutoSuggestViewProperties(result);
                return result;
            }
        };
    }

    private void updateValidity() {
        // Checks against the current suggestions, so a value not in the list can fail validation.
        valid = InputValidator.validate(getText().toString(), validationType, editable, getAutoSuggestValuesArray());

        if (inputErrorCallback != null) {
            // Errors are reported only when the view carries an index tag.
            Integer index = (Integer) getTag(R.id.tag_view_index);
            if (index != null) {
                if (!valid) {
                    inputErrorCallback.onValueChanged(index, errorText);
                } else if (valid && !isInvalid()) {
                    inputErrorCallback.onValueSelected(index);
                }
            }
        }

        if (valid) {
            setValidBackground();
        } else {
            setInvalidBackground();
        }
    }

    /**
     * Returns the horizontal padding of our AutoSuggestDropDownView
     *
     * @return the total horizontal padding, including padding of the EditText / TextItemEditText
     */
    private int getAutosuggestViewPadding() {
        // Inflates a temporary row just to read its padding. Requires the proxy to have a current
        // activity.
        LayoutInflater inflater = (LayoutInflater) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        setAutoSuggestViewProperties(view);
        int internalPadding = view.getTotalPaddingLeft() + view.getTotalPaddingRight();
        int externalPadding = getPaddingLeft() + getPaddingRight();
        // Field padding is counted twice. Example: row 16 + 16, field 8 + 8 gives 32 + 16 × 2 =
        // 64.
        return internalPadding + externalPadding * 2;
    }

    /**
     * Adjust the values of the currently inflated drop down view, so that we have the same text size, color, height,
     * typeface as the parent field.
     *
     * @param view the view to modify (which is out inflated)
     */
    private void setAutoSuggestViewProperties(TextView view) {
        view.setMinimumHeight(0);
        view.setMinHeight(0);
        // Rows match the field height, which is 0 before the field is laid out.
        view.setHeight(getHeight());
        view.setTextColor(getCurrentTextColor());
        // height & font -> we need in SP for compensation
        float textSp = getTextSize() / getResources().getDisplayMetrics().density;
        view.setTextSize(textSp);
        view.setTypeface(getTypeface());
    }

    /**
     * Shows all suggestions associated with the current Text.
     */
    protected void showSuggestions() {
        // Returns without refiltering or reselecting while the drop-down is already open.
        if (isPopupShowing()) {
            // do nothing, we are already showing something
            return;
        }

        String text = getText().toString();
        // Filters only for blank text, or when at least one suggestion matches in the adapter's
        // match mode. Otherwise no drop-down appears.
        if (adapter != null && (StringUtil.isBlank(text) || (text != null && SuggestionAdapter.countMatches(text, suggestions, adapter.getMatchMode()) > 0))) {
            adapter.getFilter().filter(text);
            // Filtering runs asynchronously. The drop-down opens 500 ms later, and only if the
            // field still has focus.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFocused()) {
                        showDropDown();
                    }
                }
            }, 500);
        }

        // select all of the text, so that auto-complete behavior works more like it should.
        post(new Runnable() {
            @Override
            public void run() {
                int start = getSelectionStart();
                // Acts only when a range is selected, widening it to the whole text.
                if (getSelectionEnd() - start != 0) {
                    setSelection(0);
                    setSelection(0, getText().toString().length());
                }
            }
        });
    }

    /**
     * Initialises the field with its model values and suggestions.
     */
    public void initField(byte validationType, boolean required, boolean editable, boolean numericInt, int recordId, String errorText, Color2 fontColor, byte theme,
                          boolean validationAdvise, Refreshable valueChangeListener, String[] values, byte matchMode, boolean noEdit, Canvas2 mode,
                          ValueSource envVarValue, Theme visible, String altStyle, boolean validateOnChange, boolean trim) {
        // With noEdit, bindField gets validation type 2. This class still stores the given type in
        // the next lines.
        super.bindField(
                noEdit ? (byte) 2 : validationType, (byte) 0,
                required, editable, numericInt, recordId, errorText, fontColor, theme, validationAdvise,
                valueChangeListener, mode, envVarValue, altStyle, validateOnChange, trim,
                false);

        fieldListener = visible;
        this.validationType = validationType;

        // With no values there is no adapter, so refreshSuggestions and the filtering in
        // showSuggestions do nothing for this field.
        if (values != null && values.length > 0) {
            this.suggestions = new ArrayList<>(Arrays.asList(values));
            createAdapter(matchMode);
            setAdapter(adapter);
            // Suggestions may appear after a single typed character.
            setThreshold(1);
        }
        // errorText is required in case the input was altered outside of the dropdown selection
        this.errorText = ZenlaroClientProxy.getInstance().getLocalizer().strip("validation-error-autosuggest-choose");
        setOnClickListener(this);
        setOnItemClickListener(this);
        setOnKeyListener(this);
        // Runs after listeners and suggestions are set, so the first state reflects the initial
        // text.
        updateValidity();
        ViewStyleHelper.setupScrollView(this, fieldListener);

        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(this, this.editable, altStyle, validateOnChange, true);
        }
    }

    /**
     * Looks up the cache of AutoSuggestion items and updates them.
     *
     * @param autoSuggestionItems the new auto suggested items
     * @param matchMode           the match mode of the changed items
     */
    public void refreshSuggestions(String[] autoSuggestionItems, byte matchMode) {
        // Null or empty items, or no adapter, leave the current suggestions unchanged.
        if (adapter != null && autoSuggestionItems != null && autoSuggestionItems.length > 0) {
            // Content comparison. The first call always differs because lastSuggestions starts as
            // null.
            if (!Arrays.deepEquals(lastSuggestions, autoSuggestionItems)) {
                lastSuggestions = autoSuggestionItems;
                suggestions = Arrays.asList(autoSuggestionItems);
                adapter.updateItems(suggestions, matchMode);
                adapter.getFilter().filter(getText());
            }
        }
    }

    ///////////////////// Observers/Listeners ///////////////////////////////

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        // Any text change pulls focus into the field.
        if (!hasFocus()) {
            requestFocus();
        }

        // Suggestions are requested for blank text, or when the popup is closed. An open popup
        // with text is left to the adapter's own filtering.
        if (StringUtil.isBlank(s.toString())) {
            showSuggestions();
        } else if (!isPopupShowing()) {
            showSuggestions();
        }
    }

    @Override
    public void dismissDropDown() {
        Log.i("movii", " dismissDropDown() ");
        // Cleared before closing so the next showDropDown is not blocked.
        popupShown = false;
        super.dismissDropDown();
    }

    /**
     * In case we are on a device without an visible keyboard the back hardware button should behave like
     * keyboard close button
     *
     * @param event the keyevent that was pressed
     * @return true if we do not need to do anything else. false to still process the typed key normally.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back is only intercepted on devices that don't need a soft keyboard. On key down, an
        // open popup is closed and the key consumed. Key up returns false without calling super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !KeyboardHelper.needsSoftKeyboard(getContext())) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                return false;
            } else {
                if (isPopupShowing()) {
                    dismissDropDown();
                    return true;
                } else {
                    return super.dispatchKeyEventPreIme(event);
                }
            }
        } else {
            return super.dispatchKeyEventPreIme(event);
        }
    }

    /**
     * Null when there are no suggestions; otherwise a new array copied from the list.
     */
    protected String[] getAutoSuggestValuesArray() {
        if (suggestions == null) {
            return null;
        }
        return suggestions.toArray(new String[0]);
    }

    @Override
    public void onDelayedUpdate(boolean text) {
        updateValidity();
        // The listener fires only for a non-timer update, while focused, and when notifyChange is
        // set.
        if (valueChangeListener != null && !text && hasFocus()) {
            if (notifyChange) {
                valueChangeListener.onItemSelected(this, getText().toString());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // stored keyboard state 1 -> hide keyboard
        // stored keyboard state 2 -> show keyboard for editable text input, else hide it
        if (isEditable() && !isPopupShowing()) {
            // State 1 hides the keyboard. State 2 shows it for editable text input and hides it
            // for numeric or read-only input. Other states leave it as is.
            int state = KeyboardHelper.getStoredKeyboardState(getContext());
            if (state != 1) {
                if (state == 2) {
                    if (isNumeric || !editable) {
                        KeyboardHelper.hideCurrentKeyboard();
                    } else {
                        KeyboardHelper.showKeyboard(v);
                    }
                }
            } else {
                KeyboardHelper.hideCurrentKeyboard();
            }
            showSuggestions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After the configuration change the popup is reopened and refiltered 200 ms later, so
        // onResultsFiltered recomputes its width.
        if (isPopupShowing()) {
            dismissDropDown();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDropDown();
                    adapter.getFilter().filter(getText());
                }
            }, 200);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // Gaining focus behaves like a click: keyboard handling, then suggestions.
        if (v != null && hasFocus) {
            performClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Validates the chosen text before the listener sees it. With a listener here,
        // onDelayedUpdate skips its own call, so the listener is told once, below.
        onDelayedUpdate(valueChangeListener != null);
        if (valueChangeListener != null) {
            valueChangeListener.onItemSelected(this, getText().toString());
        }
    }

    /**
     * We need to catch on-screen keyboard events here (keys without vk-keyboard) because onKeyUp will not get called
     * by the dialog
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed on devices without a soft keyboard, on both down and up, but only acts
        // on up.
        if (keyCode == KeyEvent.KEYCODE_ENTER && !KeyboardHelper.needsSoftKeyboard(ZenlaroClientProxy.getInstance().getActivity())) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // With the popup open, commits the highlighted suggestion, closes the popup and
                // hides the keyboard; otherwise it acts as a click to open suggestions.
                if (popupShown && isPopupShowing()) {
                    performCompletion();
                    dismissDropDown();
                    KeyboardHelper.hideKeyboard(v);
                } else {
                    performClick();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void showDropDown() {
        // Repeated calls while open do nothing.
        if (popupShown && isPopupShowing()) {
            return;
        }
        Log.i("movii", " showDropDown() ");
        popupShown = true;
        super.showDropDown();
    }
}
