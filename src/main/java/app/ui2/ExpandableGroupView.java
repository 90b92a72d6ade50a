/*
 * Builds a focusable header row from an inflated layout: a single-line title with an ellipsis, an
 * optional image scaled to three quarters, and an expand button. The button's background swaps
 * between two state-list drawables. A tap, or a DPAD left/right or space key press, hides the
 * keyboard and reports the view id and current expanded flag to the listener. The view never flips
 * that flag itself, so the listener must call setExpanded to change the icon. bind lets an
 * existing row show a new title, colour, alignment, image and background.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.bitmap2.BitmapCodec;
import app.core2.ZenlaroClientProxy;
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
 * Header row of an expandable group: a title, an optional image and an expand/collapse button.
 */
public class ExpandableGroupView extends LinearLayout implements View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener {

	/**
	 * Built once in the constructor, each from the two bitmaps the icon source returns for false
	 * and for true.
	 */
	private final StateListDrawable collapsedIcon;
	private final StateListDrawable expandedIcon;
	private final ZenlaroCompoundButton expandButton;
	private final Refreshable keyHandler;
	private TextView titleView;
	private ImageView imageView;
	private ExpandListener listener;
	/**
	 * Changes only through setExpanded; a click reports it but leaves it as it was.
	 */
	private boolean expanded;

	public ExpandableGroupView(Context context, boolean demoMode, String title, Color2 titleColor, byte titleAlignment, Bitmap titleImage, boolean expanded, ValueSource icons, Canvas2 canvas, ExpandListener listener, Refreshable keyHandler, boolean redrawBackground, int backgroundColor) {
		super(context);
		this.expanded = expanded;
		this.keyHandler = keyHandler;
		this.listener = listener;
		setMinimumHeight(UiDimens.buttonMinHeight);
		if(redrawBackground) {
			setBackgroundColor(backgroundColor);
		}

		// The layout is inflated into this view, so the findViewById lookups below depend on this
		// step running first.
		LayoutInflater.from(ZenlaroClientProxy.getInstance().getActivity()).inflate(R.layout.group_expand_button_layout, this);

		LinearLayout root = (LinearLayout) findViewById(com.zenlaro.client.android.app.demo.R.id.GroupLinearLayout);
		root.setFocusable(false);

		// Alignment codes are 1 for right and 2 for centre; any other value, such as 0, gives
		// left. Right and left are also centred vertically.
		switch(titleAlignment) {
			case 1: {
				root.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				break;
			}
			case 2: {
				root.setGravity(Gravity.CENTER);
				break;
			}
			default: {
				root.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				break;
			}
		}

		this.titleView = (TextView) findViewById(com.zenlaro.client.android.app.demo.R.id.GroupExpandGroupText);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setText(title);
		titleView.setFocusable(false);
		ViewStyleHelper.applyTextStyleDefault(titleView, titleColor);

		this.imageView = (ImageView) findViewById(R.id.GroupImageView);
		titleView.setFocusable(false);
		if(titleImage != null) {
			// Scaling by 0.75 turns, for example, a 40 px wide bitmap into 30 px. The minimum
			// width is set to the scaled width so the image keeps its room.
			Bitmap bitmap = BitmapCodec.scaleBy(titleImage, 0.75f);
			imageView.setImageBitmap(bitmap);
			imageView.setMinimumWidth(bitmap.getWidth());
		} else {
			this.removeView(imageView);
			// Without an image, the title fills the row width, so its own gravity repeats the
			// alignment choice made for the root.
			titleView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			switch(titleAlignment) {
				case 1: {
					this.titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					break;
				}
				case 2: {
					this.titleView.setGravity(Gravity.CENTER);
					break;
				}
				default: {
					this.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					break;
				}
			}
		}

		this.collapsedIcon = ViewFactory.createBitmapStateDrawable((Bitmap) icons.getCollapsedIcon(false),
				(Bitmap) icons.getCollapsedIcon(true));
		this.expandedIcon = ViewFactory.createBitmapStateDrawable((Bitmap) icons.getExpandedIcon(false),
				(Bitmap) icons.getExpandedIcon(true));

		this.expandButton = (ZenlaroCompoundButton) findViewById(com.zenlaro.client.android.app.demo.R.id.GroupExpandZenlaroCompoundButton);
		// This must run after expandButton is assigned, because it sets that button's background.
		setExpanded(this.expanded);

		this.setOnKeyListener(this);
		// The header can take focus through keys but not through touch, so a tap clicks it without
		// first moving focus.
		this.setFocusable(true);
		this.setFocusableInTouchMode(false);
		this.setOnClickListener(this);
		this.setOnFocusChangeListener(this);
	}

	/**
	 * Only swaps the button background; the listener is not called.
	 */
	public void setExpanded(boolean state) {
		this.expanded = state;
		if(expanded) {
			ViewUtils.setBackgroundDrawable(expandButton, expandedIcon);
		} else {
			ViewUtils.setBackgroundDrawable(expandButton, collapsedIcon);
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Rebinds a row for new content. A null titleIcon leaves the previous image in place, and
	 * titleColor must not be null because its colour is read. Without redrawBackground, the
	 * background drawable is removed.
	 */
	public void bind(String title, Color2 titleColor, byte titleAlign, Bitmap titleIcon, boolean redrawBackground, int backgroundColor) {
		titleView.setText(title);
		ViewStyleHelper.applyTextStyleWithColor(titleView,
				titleColor, titleAlign, titleColor.getColor());
		if(titleIcon != null) {
			Bitmap bitmap = BitmapCodec.scaleBy(titleIcon, 0.75f);
			imageView.setImageBitmap(bitmap);
			imageView.setMinimumWidth(bitmap.getWidth());
		}
		if (redrawBackground == false) {
			ViewUtils.setBackgroundDrawable(this, null);
		} else {
			setBackgroundColor(backgroundColor);
		}
	}

	public ZenlaroCompoundButton getExpandButton() {
		return expandButton;
	}

	@Override
	public void onClick(View view) {
		KeyboardHelper.hideKeyboard(view);
		// Passes the state before the click; the listener decides the new state and applies it
		// through setExpanded.
		listener.onExpandChanged(getId(), expanded);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v != null && hasFocus) {
			KeyboardHelper.hideKeyboard(v);
			v.isInTouchMode();
		}
		// The button's pressed state follows focus, so the pressed icon of the state-list drawable
		// shows while the header is focused.
		expandButton.setPressed(hasFocus);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		new StringBuilder().append("onKey: keyCode=").append(keyCode);
		// DPAD left/right and space count as a click only on ACTION_DOWN; their key-up returns
		// false. Enter goes to the keyboard helper, and any other key returns false so it reaches
		// other handlers.
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_SPACE: {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					onClick(v);
					return true;
				}
				return false;
			}
			case KeyEvent.KEYCODE_ENTER: {
				return KeyboardHelper.handleKeyUp(v, event, keyHandler);
			}
		}
		return false;
	}

}
