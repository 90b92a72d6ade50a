package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.zenlaro.client.android.app.demo.R;

import app.util.StringUtil;

import app.ui.helpers.KeyboardHelper;

public class CustomEditText extends AutoCompleteTextView {

	public CustomEditText(Context context, AttributeSet attrs) {
		// Always uses ThemeLight, whatever the host context's theme.
		super(new ContextThemeWrapper(context, R.style.ThemeLight), attrs);
		applyDefaults();
	}

	public CustomEditText(Context context) {
		super(new ContextThemeWrapper(context, R.style.ThemeLight));
		applyDefaults();
	}

	private void applyDefaults() {
		// Passes the current options back through the override below, so the no-fullscreen flag
		// applies from construction.
		setImeOptions(getImeOptions());
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void setImeOptions(int imeOptions) {
		// OR keeps the caller's flags while always preventing the fullscreen extract editor.
		super.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
	}




	/**
	 * In case we are on a device without an visible keyboard the back hardware button should behave like
	 * keyboard close button
	 * @param event the keyevent that was pressed
	 * @return true if we do not need to do anything else. false to still process the typed key normally.
	 */
	@Override
	public boolean dispatchKeyEventPreIme (KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && !KeyboardHelper.needsSoftKeyboard(getContext())) {
			// Without a soft keyboard, back clears focus 200 ms later, on both down and up. The
			// event itself is still dispatched normally.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					clearFocus();
				}
			},200);
		}
		return super.dispatchKeyEventPreIme(event);
	}

	/*
	 * We need to override this function to filter out invalid touch events
	 */
	@Override
	public boolean onFilterTouchEventForSecurity(MotionEvent event) {
		// Filter obscured touches by consuming them.
		if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED) {
			// Returning false drops touches delivered while another window covers this one.
			return false;
		} else {
			return super.onFilterTouchEventForSecurity (event);
		}
	}

	/**
	 * We override so we can redefine share
	 *
	 * @param id The item id
	 * @return true if the item was handled
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.shareText) {

			// With no selection, start equals end, so the string is empty and nothing is shared.
			String selectedString = getText().toString().substring(Math.min(getSelectionStart(), getSelectionEnd()), Math.max(getSelectionStart(), getSelectionEnd()));

			if (!StringUtil.isBlank(selectedString)) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedString);
				sharingIntent.setType("text/plain");
				// we want to start a new task for the sharing hence the small gimmick here
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(sharingIntent);
			}
			// The share item is consumed even when nothing was shared, so the default share never
			// runs.
			return true;
		}

		return super.onTextContextMenuItem(id);
	}
}
