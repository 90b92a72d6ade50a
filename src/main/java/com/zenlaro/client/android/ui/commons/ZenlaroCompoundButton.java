/*
 * A CompoundButton whose background is a normal/pressed state drawable built from two bitmaps,
 * plus a boolean overload of setVisibility.
 */
package com.zenlaro.client.android.ui.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import app.core2.ViewUtils;

import app.ui.style.ViewFactory;

public class ZenlaroCompoundButton extends CompoundButton {

	public ZenlaroCompoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZenlaroCompoundButton(Context context) {
		super(context);
	}

	public void setIcons(Bitmap normalStateBmp, Bitmap pressedStateBmp) {
		// If either bitmap is missing, the button is disabled instead and its background is left
		// as it was.
		if (normalStateBmp == null || pressedStateBmp == null) {
			setEnabled(false);
		} else {
			ViewUtils.setBackgroundDrawable(this, ViewFactory.createBitmapStateDrawable(normalStateBmp, pressedStateBmp));
		}
	}

	public void setVisibility (boolean visible) {
		// false maps to INVISIBLE, not GONE, so the hidden button still takes its layout space.
		setVisibility (visible ? VISIBLE : INVISIBLE);
	}
}
