package com.zenlaro.client.android.ui.commons.iconbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.ui.helpers.KeyboardHelper;

/**
 * Compound button that carries a button type and notifies a listener with the clicked button.
 */
public class IconButton extends ZenlaroCompoundButton {
	private ButtonType type;

	/**
	 * Any type except NONE takes arrow-key focus but not touch-mode focus, and gets the listener.
	 * A NONE button gets no click listener here.
	 */
	public IconButton(Context context, ButtonType type, final OnIconButtonClickListener listener) {
		super(context);
		this.type = type;
		if (!type.equals(ButtonType.NONE)) {
			// enable for arrow-key focus:
			setFocusable(true);
			// not focusable in touch mode
			setFocusableInTouchMode(false);
			setOnIconButtonClickListener(listener);
		}
	}

	/**
	 * Used for layout inflation: type stays null until setType is called, so getType returns null
	 * until then.
	 */
	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ButtonType getType() {
		return type;
	}

	/**
	 * The keyboard is hidden before the click listener runs, so the handler never sees it open.
	 */
	@Override public boolean performClick() {
		// Hide the keyboard before handling the click
		KeyboardHelper.hideKeyboard(this);
		return super.performClick();
	}

	/**
	 * This replaces any earlier click listener. A null listener is kept, and clicks are then
	 * ignored.
	 */
	public void setOnIconButtonClickListener(final OnIconButtonClickListener listener) {
		setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				if (listener != null) {
					listener.onIconButtonClick(IconButton.this);
				}
			}
		});
	}

	public void setType(ButtonType type) {
		this.type = type;
	}

	public interface OnIconButtonClickListener {
		void onIconButtonClick(IconButton view);
	}

	public static enum ButtonType {
		QUICKLAUNCH,
		SWITCHVIEW,
		THREEDOT,
		ACTIONMENUITEM,
		ACTION,
		MENU,
		SIDEBAR,
		NONE
	}
}
