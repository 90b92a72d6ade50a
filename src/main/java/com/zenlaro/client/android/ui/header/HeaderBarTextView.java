/*
 * Shows the header title in at most two lines, ending with an ellipsis, and pads its sides so the
 * text stays clear of the header's visible icon buttons. HeaderBar passes in the button counts,
 * and each count setter repads. Alignment 2 pads both sides equally, using the larger of the two
 * counts.
 */
package com.zenlaro.client.android.ui.header;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.helpers.ViewStyleHelper;

import app.icon.IconSize;

public class HeaderBarTextView extends TextView {
	private int leftButtonCount = 0;
	private int rightButtonCount = 0;
	private byte alignment;

	public HeaderBarTextView(Context context) {
		this(context, null);
	}

	public HeaderBarTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT)
		);
		setMaxLines(2);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Zero buttons give just the base spacing s. Each button adds 2s for its margins plus the
	 * scaled icon width i, so 3 buttons give 6s + 3i.
	 */
	private int computePadding(int buttonCount) {
		if(buttonCount == 0)
			return ViewStyleHelper.getSpacingPx((byte) 2);

		int px = buttonCount*2*ViewStyleHelper.getSpacingPx((byte) 2);
		px += buttonCount*IconSize.sizeR1.scale(getContext().getResources().getDisplayMetrics().density);
		return px;
	}

	public void applyPadding() {
		int left;
		int right;
		// alignment 2: centered title, pad both sides equally
		if(alignment == 2){
			// Using the larger count keeps a centred title centred: with 1 left and 3 right, both
			// sides get the padding for 3.
			int count = leftButtonCount;
			if (count <= rightButtonCount) count = rightButtonCount;
			left = right = computePadding(count);

		} else {
			left = computePadding(leftButtonCount);
			right = computePadding(rightButtonCount);
		}
		setPadding(left, getPaddingTop(), right, getPaddingBottom());
	}

	public void setLeftButtonCount(int leftButtonCount) {
		this.leftButtonCount = leftButtonCount;
		applyPadding();
	}

	public void setRightButtonCount(int rightButtonCount) {
		this.rightButtonCount = rightButtonCount;
		applyPadding();
	}

	/**
	 * Only stores the mode; the next count update or applyPadding call applies it.
	 */
	public void setAlignment(byte align){
		this.alignment = align;
	}
}
