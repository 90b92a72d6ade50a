/*
 * Builds one selectable list row around a compound button, with layout, listeners, focus rules and
 * accessibility all chosen by the ItemType passed in. The constructor lays out the button, adding
 * a TextView beside it for radio and text items. It then calls configure to apply id, title, icon,
 * checked and enabled state, and finally sets accessibility descriptions. Touch, click and key
 * events on the row or its text lead to onClick, which flips or sets the button's state and
 * reports it to the SelectionItemChangedListener; ENTER calls the confirm Refreshable instead.
 * refresh and updateDescription re-apply state and styling to an existing row.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import accessibility.AccessibilityHelper;
import app.base.label.ValueTextView;
import app.core2.ViewUtils;
import app.model2.Color2;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;
import screen.Refreshable;

public class SelectionItemView extends LinearLayout implements
        View.OnClickListener, View.OnTouchListener, View.OnKeyListener, View.OnFocusChangeListener {

    /**
     * Created only in the default layout branch, so it stays null for every type except
     * RADIO_BUTTON and CHECKBOX_WITHTEXT.
     */
    public TextView itemTextView;
    /**
     * Mirrors the button's enabled state through configure and setState; onClick and onTouch read
     * it so a disabled row ignores input.
     */
    private boolean enabled;
    private Activity activity;
    private boolean firstSelectionItem;
    private final ZenlaroCompoundButton selectionButton;
    private SelectionItemChangedListener selectionListener;
    private Refreshable confirmListener;
    /**
     * Fixed at construction; it picks the layout, listeners, focus rules and accessibility
     * handling used everywhere below.
     */
    private final ItemType type;
    private boolean keyNavigation = true;

    private int sizeCode;
    private LinearLayout innerLayout;
    private ValueTextView descriptionView;

    private String label;
    private boolean alwaysAnnounce;

    public SelectionItemView(final Context context,
                             ItemType type,
                             int id,
                             String title,
                             boolean checked,
                             Bitmap icon,
                             StateListDrawable buttonDrawable,
                             int sizeCode,
                             boolean buttonState,
                             SelectionItemChangedListener selectionListener,
                             Refreshable confirmListener,
                             String label,
                             boolean alwaysAnnounce) {
        super(context);
        this.type = type;
        // create the selection button
        this.selectionButton = new ZenlaroCompoundButton(context);
        ViewUtils.setButtonDrawable(this.selectionButton, buttonDrawable);
        setOrientation(LinearLayout.VERTICAL);

        // Search, multitext, table and options items get only the button inside an inner layout.
        // RADIO_BUTTON and CHECKBOX_WITHTEXT fall to the default branch, which adds a focusable
        // text view beside the button.
        switch (type) {
            case CHECKBOX_SEARCH:
                setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setPadding(0, 0, 0, 0);

                LinearLayout.LayoutParams lpSearchButton = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpSearchButton.gravity = Gravity.CENTER_VERTICAL;
                selectionButton.setLayoutParams(lpSearchButton);

                innerLayout = new LinearLayout(getContext());
                LinearLayout.LayoutParams lpInnerLayout = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpInnerLayout.gravity = Gravity.CENTER_VERTICAL;
                innerLayout.setLayoutParams(lpInnerLayout);
                innerLayout.addView(selectionButton);

                addView(innerLayout);

                // For search items the whole row takes clicks and touches, not the button.
                setOnClickListener(this);
                setOnTouchListener(this);
                break;
            case CHECKBOX_MULTITEXT:
            case CHECKBOX_TABLE:
            case CHECKBOX_OPTIONS:
                setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setPadding(0, 0, 0, 0);

                LinearLayout.LayoutParams lpInnerButton = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpInnerButton.gravity = Gravity.CENTER_VERTICAL;
                selectionButton.setLayoutParams(lpInnerButton);

                innerLayout = new LinearLayout(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                // CENTER combined with CENTER_VERTICAL also centers options items horizontally.
                if (type == ItemType.CHECKBOX_OPTIONS) {
                    lp.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
                }
                innerLayout.setLayoutParams(lp);
                innerLayout.addView(selectionButton);

                addView(innerLayout);

                // Only table items listen on the button itself; multitext and options items attach
                // no click or touch listener here.
                if (type == ItemType.CHECKBOX_TABLE) {
                    selectionButton.setOnClickListener(this);
                    selectionButton.setOnTouchListener(this);
                }
                // For options items this is the only place the button's enabled state is set,
                // because configure returns before reaching setState for that type.
                selectionButton.setEnabled(buttonState);
                break;
            default:
                setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                LinearLayout ll = new LinearLayout(context);
                ll.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                selectionButton.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                ll.addView(selectionButton);

                this.itemTextView = new TextView(getContext());
                LinearLayout.LayoutParams lpInnerTextView = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lpInnerTextView.gravity = Gravity.CENTER_VERTICAL;
                this.itemTextView.setLayoutParams(lpInnerTextView);
                this.itemTextView.setFocusable(true);
                this.itemTextView.setFocusableInTouchMode(true);

                // A touch on the text runs handleTouch, which clicks on ACTION_UP, and then the
                // row's own LinearLayout onTouchEvent. Its return value decides whether the text
                // view's default touch handling is skipped.
                this.itemTextView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        SelectionItemView.this.handleTouch(view, event);
                        return SelectionItemView.super.onTouchEvent(event);
                    }
                });

                this.itemTextView.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        return SelectionItemView.this.handleKey(view, keyCode, event);
                    }
                });

                // Radio items use text focus to select themselves; see handleFocusChange.
                this.itemTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        SelectionItemView.this.handleFocusChange(view, hasFocus);
                    }
                });
                ll.addView(this.itemTextView);

                addView(ll);

                setOnClickListener(this);

                setOnTouchListener(this);

                // When the row gains focus, onFocusChange hands it to the text view, so key focus
                // ends up on the text.
                setOnFocusChangeListener(this);
                // configure runs right after and replaces this key listener with one that calls
                // handleKey.
                setOnKeyListener(this);
                break;
        }
        // Runs after the layout exists because it writes into itemTextView and the button.
        this.configure(id, title, checked, icon, buttonState, sizeCode, selectionListener, confirmListener);

        // These must be set before applyAccessibility, which reads both.
        this.label = label;
        this.alwaysAnnounce = alwaysAnnounce;
        applyAccessibility();
    }

    /**
     * Does nothing unless accessibility is on. Text, radio, multitext and options items clear the
     * button's description and pass enabled, label and alwaysAnnounce to setDescription on the
     * row. Table items only set the row description. Search items clear the row's description and
     * make the button accessible instead.
     */
    private void applyAccessibility() {
        if (!AccessibilityHelper.isAccessibilityEnabled()) {
            return;
        }

        switch (type) {
            case RADIO_BUTTON:
            case CHECKBOX_WITHTEXT:
            case CHECKBOX_MULTITEXT:
            case CHECKBOX_OPTIONS:
                AccessibilityHelper.clearDescription(selectionButton);
                AccessibilityHelper.setAccessible(itemTextView, true);
                AccessibilityHelper.setDescription(this, enabled, label, alwaysAnnounce);
                break;
            case CHECKBOX_TABLE:
                AccessibilityHelper.setDescription(this, enabled, label, alwaysAnnounce);
                break;
            case CHECKBOX_SEARCH:
                AccessibilityHelper.clearDescription(this);
                AccessibilityHelper.setAccessible(selectionButton, enabled, true);
                break;
        }
    }

    /**
     * Only radio items react. When their text gains focus and KeyboardHelper reports that a soft
     * keyboard is needed, performClick selects the row through onClick.
     */
    private void handleFocusChange(View view, boolean hasFocus) {
        if (view == null) {
            return;
        }

        if (type == ItemType.CHECKBOX_WITHTEXT
                || type == ItemType.RADIO_BUTTON) {
            if (hasFocus) {
                if (type == ItemType.RADIO_BUTTON) {
                    if (KeyboardHelper
                            .needsSoftKeyboard(getContext())) {
                        performClick();
                    }
                }
            }
        }
    }

    // ENTER confirms, DPAD_CENTER and SPACE toggle the item
    private boolean handleKey(View view, int keyCode, KeyEvent event) {
        // ENTER is consumed on both DOWN and UP, but the confirm listener fires only on UP, so it
        // fires once per press.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // resolve confirm button press
            if (this.confirmListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                this.confirmListener.refresh();
            }
            return true;
        }

        // DPAD_CENTER and SPACE are consumed on DOWN too, and toggle the item through onClick only
        // on UP.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onClick(view);
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onClick(view);
            }
            return true;
        }

        // Other keys return false so normal focus navigation still works.
        return false;
    }

    /**
     * Any ACTION_UP counts as a click, including one that ends a drag across the row.
     */
    private void handleTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onClick(view);
        }
    }

    private boolean isRadioButton() {
        return this.type == ItemType.RADIO_BUTTON;
    }

    /**
     * Appends a styled description under the button row. Blank text adds nothing and leaves
     * descriptionView unchanged.
     */
    public void addDescriptionView(String description, byte align, Color2 listener) {
        if (!StringUtil.isBlank(description)) {
            descriptionView = new ValueTextView(getContext());
            ViewStyleHelper.applyTextViewStyleAligned(descriptionView, listener, align);
            descriptionView.setText(description);
            addView(descriptionView);
        }
    }

    public CompoundButton getSelectionCompoundButton() {
        return selectionButton;
    }

    public TextView getSelectionItemTextView() {
        return itemTextView;
    }

    /**
     * Reports the button's selected flag rather than the row's, matching the overridden
     * setSelected.
     */
    @Override
    public boolean isSelected() {
        return this.selectionButton.isSelected();
    }

    /**
     * Applies data to an already built row. Options items only turn focus off and set the checked
     * state. They get no listener, confirm callback, id or title here, and setState is skipped.
     */
    public void configure(int id,
                          String title,
                          boolean checked,
                          Bitmap icon,
                          boolean buttonState,
                          int sizeCode,
                          SelectionItemChangedListener selectionListener,
                          Refreshable confirmListener) {
        this.enabled = buttonState;
        this.sizeCode = sizeCode;

        if (this.type == ItemType.CHECKBOX_OPTIONS) {
            setFocusable(false);
            setSelected(checked);
            return;
        }

        setFocusable(true);
        setFocusableInTouchMode(true);

        // The button never takes key focus. Text and radio items also keep it out of touch focus
        // so focus lands on the row and its text, while the other types allow touch focus on the
        // button.
        selectionButton.setFocusable(false);
        if (type == ItemType.CHECKBOX_WITHTEXT
                || type == ItemType.RADIO_BUTTON) {
            selectionButton.setFocusableInTouchMode(false);
        } else {
            selectionButton.setFocusableInTouchMode(true);
        }
        this.confirmListener = confirmListener;
        this.firstSelectionItem = false;
        // Replaces any key listener on the row, including the one set in the constructor, so row
        // keys go through handleKey.
        this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return SelectionItemView.this.handleKey(view, keyCode,
                        event);
            }

        });

        switch (this.type) {
            case CHECKBOX_TABLE:
            case CHECKBOX_MULTITEXT:
                // these types show no text
                break;
            default:
                if (this.itemTextView != null) {
                    if (this.type != ItemType.CHECKBOX_SEARCH) {
                        this.itemTextView.setText(title);
                    }
                    // A null icon leaves any drawable set earlier in place.
                    if (icon != null) {
                        itemTextView.setCompoundDrawablesWithIntrinsicBounds(
                                ViewStyleHelper.createBitmapDrawable(icon, buttonState),
                        null, null, null);
                        itemTextView.setCompoundDrawablePadding(UiDimens.iconPaddingSmall);
                    }
                }
                break;
        }
        this.setId(id);
        this.setSelectionItemChangedListener(selectionListener);
        // setSelected only updates the button and does not call the listener, so configuring a row
        // never fires onItemSelected.
        this.setSelected(checked);
        this.setState(buttonState);
    }

    /**
     * The parent check skips a description view that is already detached.
     */
    public void removeDescriptionView() {
        if (descriptionView != null) {
            if (descriptionView.getParent() != null) {
                removeView(descriptionView);
            }
        }
    }

    /**
     * Re-applies checked and enabled state, plus icon and text style when a text view exists. It
     * then re-runs applyAccessibility so the description follows the new enabled value.
     */
    public void refresh(boolean checked, boolean state, Bitmap icon, Color2 entryFont, byte alignment) {
        this.setSelected(checked);
        this.setState(state);
        // only radio buttons and text checkboxes have a text view
        if (this.itemTextView != null) {
            if (icon != null) {
                itemTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ViewStyleHelper.createBitmapDrawable(icon, state), null,
                        null, null);
                itemTextView.setCompoundDrawablePadding(UiDimens.iconPaddingSmall);
            }
            ViewStyleHelper.applyTextViewStyleAligned(getSelectionItemTextView(), entryFont, alignment);
        }
        applyAccessibility();
    }

    public void setButtonDrawable(StateListDrawable buttonDrawable) {
        ViewUtils.setButtonDrawable(selectionButton, buttonDrawable);
    }

    /**
     * Never creates a view. Non-blank text restyles and updates an existing description view,
     * while blank text, or no view yet, goes to removeDescriptionView.
     */
    public void updateDescription(String description, byte align, Color2 listener) {
        if (StringUtil.isBlank(description) || descriptionView == null) {
            removeDescriptionView();
        } else {
            ViewStyleHelper.applyTextViewStyleAligned(descriptionView, listener, align);
            descriptionView.setText(description);
        }
    }

    /**
     * A disabled row ignores clicks. A click flips a checkbox but always leaves a radio selected,
     * so clicking a radio cannot clear it. The listener then gets the button's resulting state; a
     * checked checkbox that is clicked reports false.
     */
    @Override
    public void onClick(View v) {
        if (!this.enabled) {
            return;
        }

        KeyboardHelper.hideKeyboard(v);

        // With a null view the state stays as it is, but the listener below is still told the
        // current state.
        if (v != null) {
            if (!isRadioButton()) {
                this.setSelected(!this.selectionButton.isSelected());
            } else {
                setSelected(true);
            }
        }

        if (this.selectionListener != null) {
            this.selectionListener.onItemSelected(this, this.getId(),
                    this.selectionButton.isSelected());
        }
    }

    /**
     * Only registered in the default branch, where itemTextView exists.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            itemTextView.requestFocus();
        }
    }

    /**
     * Operator precedence makes this (id 0 and DPAD_UP) or DPAD_LEFT. DPAD_LEFT is always
     * consumed, and DPAD_UP only when the view's id is 0.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        keyNavigation = true;
        return (v.getId() == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
    }

    /**
     * Returns false for touches it handles, so the view's own press and click handling still runs;
     * only a null view returns true.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        keyNavigation = false;
        if (!this.enabled) {
            return false;
        }

        event.getActionMasked();

        handleTouch(view, event);

        if (view != null) {
            // Masking removes the pointer index so pointer variants match the plain action
            // constants. DOWN refreshes the drawable state, and the ending actions clear the
            // button's pressed look.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.refreshDrawableState();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    selectionButton.setPressed(false);
                    break;
            }
            return false;
        }
        return true;
    }

    public void setActivityRef(Activity activityRef) {
        this.activity = activityRef;
    }

    public void setIsFirstSelectionItem(boolean isFirstSelectionItem) {
        this.firstSelectionItem = isFirstSelectionItem;
    }

    /**
     * Radio items only set the button's selected flag. Other types set both checked and selected
     * so the two stay in step for isSelected.
     */
    @Override
    public void setSelected(boolean checked) {
        if (isRadioButton()) {
            this.selectionButton.setSelected(checked);
        } else {
            this.selectionButton.setChecked(checked);
            this.selectionButton.setSelected(checked);
        }
    }

    public void setSelectionItemChangedListener(
            SelectionItemChangedListener selectionItemChangedListener) {
        this.selectionListener = selectionItemChangedListener;
    }

    /**
     * Keeps the enabled field and the button's enabled state together.
     */
    public void setState(boolean state) {
        this.enabled = state;
        this.selectionButton.setEnabled(state);
    }

    /**
     * Only RADIO_BUTTON and CHECKBOX_WITHTEXT get a text view; the others show just the button.
     */
    public enum ItemType {
        RADIO_BUTTON, CHECKBOX_WITHTEXT, CHECKBOX_MULTITEXT, CHECKBOX_TABLE, CHECKBOX_SEARCH, CHECKBOX_OPTIONS
    }
}
