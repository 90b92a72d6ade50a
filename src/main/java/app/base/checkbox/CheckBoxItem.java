/*
 * Builds a horizontal row with a compound button wrapped in a non-focusable layout, and adds a
 * text label when the style byte is 60. The constructor builds two state-list drawables once, and
 * setState swaps between them whenever the checked flag changes. The row listens to the button's
 * focus and key events and to label clicks. Keys on the button become clicks or go to the key
 * handler, and clicks flip the button's selected flag. The drawables are created before configure
 * runs, because configure's setState applies one of them.
 */
package app.base.checkbox;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import accessibility.AccessibilityHelper;

import app.core2.ViewUtils;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;

import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;

import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import screen.Refreshable;

/**
 * Displays a check box item with an optional label.
 */
public abstract class CheckBoxItem extends LinearLayout implements View.OnFocusChangeListener, View.OnClickListener,
		View.OnKeyListener {

	/**
	 * Receives Enter key releases from onKey through KeyboardHelper.handleKeyUp.
	 */
	private final Refreshable keyHandler;
	/**
	 * Picks which drawable is shown, and also gates onClick, which flips selection only while this
	 * is true.
	 */
	protected boolean checked;
	/**
	 * style of the check box; style 60 adds a label next to the check box
	 */
	private byte style;
	/**
	 * Stays null unless style is 60, so setLabel and configure check it first and getCheckBoxLabel
	 * may return null.
	 */
	private TextView label;
	/**
	 * the real check box button
	 * 
	 * @see #setBackgroundDrawable(boolean)
	 */
	protected final ZenlaroCompoundButton checkBox;
	/**
	 * Holds the button and is kept non-focusable, so focus and key events land on the button
	 * itself.
	 */
	protected final LinearLayout highlightLayout;

	/** drawable for selected state */
	private StateListDrawable checkedDrawable;
	private StateListDrawable uncheckedDrawable;

	public CheckBoxItem(final Context context, boolean enabled, boolean editable, boolean checked, boolean focused,
			byte style, ValueSource drawableSources, Canvas2 drawableCanvas, Refreshable pKeyhandler,
			final String state, final boolean pShowTextEntry) {
		super(context);

		this.keyHandler = pKeyhandler;
		this.style = style;

		// Fills the parent's width and wraps its height, while the minimum height keeps the row at
		// button height even without a label.
		LayoutParams rootParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(rootParams);
		setMinimumHeight(UiDimens.buttonMinHeight);
		setOrientation(LinearLayout.HORIZONTAL);

		checkBox = new ZenlaroCompoundButton(getContext());
		checkBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutParams btnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnParams.gravity = Gravity.CENTER_VERTICAL;
		checkBox.setLayoutParams(btnParams);

		highlightLayout = new LinearLayout(getContext());
		highlightLayout.setFocusable(false);
		highlightLayout.setFocusableInTouchMode(false);
		LayoutParams hParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hParams.gravity = Gravity.CENTER_VERTICAL;
		highlightLayout.setLayoutParams(hParams);
		highlightLayout.addView(checkBox);
		addView(highlightLayout);

		if (this.style == 60) {
			label = new TextView(getContext());
			label.setMinimumHeight(UiDimens.buttonMinHeight);
			label.setPadding(UiDimens.lineInset, 0, 0, 0);
			addView(label);
			// Label clicks go to onClick, which treats them the same as clicks on the button.
			label.setOnClickListener(this);
		}

		// Both drawables share the enabled flag, focus flag and sources, and differ only in the
		// checked flag passed to the factory.
		checkedDrawable = ViewFactory.createCheckableStateDrawable(enabled, drawableSources, drawableCanvas, true, focused);
		uncheckedDrawable = ViewFactory.createCheckableStateDrawable(enabled, drawableSources, drawableCanvas, false, focused);

		// Applies a drawable before configure runs, and configure's setState applies it again for
		// the same checked value.
		setBackgroundDrawable(checked);
		configure(editable, checked, state, pShowTextEntry);
	}

	private void setBackgroundDrawable(boolean checked) {
		if (checked) {
			ViewUtils.setBackgroundDrawable(checkBox, checkedDrawable);
		} else {
			ViewUtils.setBackgroundDrawable(checkBox, uncheckedDrawable);
		}
	}

	public void configure(boolean editable, boolean checked, final String state, final boolean pShowTextEntry) {
		// Initialization of the CheckBox
		setState(checked);

		// The button's selected flag carries the editable value here; onClick later flips it, and
		// isSelected reads it back.
		checkBox.setSelected(editable);
		checkBox.setOnFocusChangeListener(this);
		checkBox.setOnKeyListener(this);

		if (AccessibilityHelper.isAccessibilityEnabled()) {
			// Reads this.checked, which setState has already updated, so the spoken description
			// matches the new state.
			AccessibilityHelper.setDescription(checkBox, this.checked, state, pShowTextEntry);
			if (label != null) {
				AccessibilityHelper.setAccessible(label, true);
			}
		}
	}

	public void setLabel(final String labelText, Color2 fontStyle, byte pTextAlignment) {
		if (label != null) {
			label.setText(labelText);

			// set style of label
			ViewStyleHelper.applyTextViewStyleAligned(label, fontStyle, pTextAlignment);
		}
	}

	public ZenlaroCompoundButton getCheckBoxButton() {
		return checkBox;
	}

	public TextView getCheckBoxLabel() {
		return label;
	}

	public LinearLayout getHighlightCheckBoxItemLayout() {
		return highlightLayout;
	}

	@Override
	public boolean isSelected() {
		new StringBuilder().append("isSelected()=").append(checkBox.isSelected());
		return checkBox.isSelected();
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// interface events - OnClickListener, OnFocusChangeListener, OnKeyListener
	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Example: with checked false, a click on the button leaves its selected flag as it was;
		// with checked true, the flag flips, say from true to false.
		if (v != null && checked) {
			if (v.equals(checkBox) || v.equals(highlightLayout) || v.equals(label)) {
				checkBox.setSelected(!checkBox.isSelected());
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus arriving on the button hides the soft keyboard, and losing focus does nothing.
		if (v != null && v.equals(checkBox)) {
			if (hasFocus) {
				KeyboardHelper.hideCurrentKeyboard();
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// In touch mode every key is left to default handling by returning false.
		if (v.isInTouchMode()) {
			return false;
		}

		new StringBuilder().append("onKey() keyCode= ").append(keyCode);

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_SPACE:
			// Only the key release calls onClick, so one press toggles once, while the press
			// itself is still consumed by returning true.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				onClick(v);
			}
			return true;
		case KeyEvent.KEYCODE_ENTER:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// On Enter release the helper's result decides whether the event is consumed, and
				// the press is always consumed.
				return KeyboardHelper.handleKeyUp(v, event, keyHandler);
			}
			return true;
		}
		return false;
	}

	/**
	 * Update the view when the checked state changed...
	 * 
	 * @param b
	 *            new state
	 */
	public void setState(boolean b) {
		checked = b;
		setBackgroundDrawable(b);
	}
}
