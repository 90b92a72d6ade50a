/*
 * Footer strip of a screen, inflated from a layout with back, OK, action and quick-launch buttons,
 * a separator line and an icon bar for action-menu items. IconButton clicks arrive in
 * onIconButtonClick, which handles action-menu items and the three-dot button itself and passes
 * every other button to onClick. onClick turns back and OK clicks into navigation calls and
 * forwards action and quick-launch clicks to their listeners. setActionMenu stores the partition,
 * canvas, value source and colors that a later three-dot click needs to build its dialog, so it
 * and setActionMenuItemListener must run before menu items can be clicked.
 */
package com.zenlaro.client.android.ui.footer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityHelper;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.dialog.ButtonDialog;
import app.form4.FormItem;
import app.form4.ItemPartition;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ColorPair;
import app.model2.ValueSource;
import app.radio.KeyEventHandler;
import app.radio.RowListener;
import app.sidebar.SideBar;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.SeparatorView;
import app.ui.style.ViewFactory;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

import navigation.FooterListener;
import app.navigation.NavigationListener;
import app.ui.action.SignatureCallback;
import app.ui.action.ScreenContentView;

import screen.ScreenManager;

public class FooterBar extends LinearLayout implements IconButton.OnIconButtonClickListener, FooterListener, View.OnClickListener, ScreenContentView {
	/**
	 * Log tag used when applySeparatorStyle catches an exception.
	 */
	private static final String TAG = FooterBar.class.getSimpleName();

	private IconButton quickLaunchButton;
	private View.OnClickListener quickLaunchListener;
	private ValueSource valueSource;
	private Canvas2 canvas;
	private ColorPair actionMenuItemsType;
	private Color2 color;
	private RowListener actionMenuItemListener;
	/**
	 * Copied from the disabled argument of setActionMenu and passed unchanged to the three-dot
	 * dialog.
	 */
	private boolean showActionMenu = false;
	/**
	 * Holds only the most recent three-dot dialog, the one dismissDialog acts on.
	 */
	private ButtonDialog threeDotDialog;
	private ItemPartition partition;
	private KeyEventHandler hotkeyListener;
	private NavigationListener navigationListener;
	private SignatureCallback actionButtonListener;
	private LinearLayout actionMenuIconBar;
	private IconButton okButton;
	private IconButton actionButton;
	private IconButton backButton;
	private TextView okButtonText;
	private TextView backButtonText;
	private LinearLayout separatorLineLayout;
	private SeparatorView separator;
	/**
	 * Created only while accessibility is on, so it can stay null; the three-dot click then passes
	 * an empty text to the dialog.
	 */
	private TextView threeDotText;

	/**
	 * The separator view must exist before initSeparator adds it, and both init calls need the
	 * inflated layout because they look up children by id.
	 */
	public FooterBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		separator = new SeparatorView(context);

		LayoutInflater.from(context).inflate(R.layout.footer_bar, this);

		initSeparator();
		initButtons();

		setContentDescription("FooterBar");
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.makeAccessible(this);
		}
	}

	/**
	 * Adds a text label next to the three-dot action menu button; clicking the label clicks the button.
	 * @param menuButton The three-dot action menu button.
	 * @param buttonLayout The layout on which the action menu text is added.
	 */
	private void addActionMenuText(final IconButton menuButton, LinearLayout buttonLayout) {
		// The label shows this text in upper case, while the accessibility description at the end
		// of the method uses it unchanged.
		String actionMenuText = ZenlaroClientProxy.getInstance().getTextProvider().getVoiceCommand("footer-action-menu");
		threeDotText = new TextView(getContext());
		threeDotText.setText(actionMenuText.toUpperCase());
		threeDotText.setGravity(Gravity.CENTER_VERTICAL);

		// Use the same text style as the OK button text.
		Typeface typeface = okButtonText.getTypeface();
		// getTextSize returns pixels, so the size is applied with COMPLEX_UNIT_PX; the default
		// scaled unit would enlarge it a second time.
		float textSize = okButtonText.getTextSize();
		threeDotText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		threeDotText.setTypeface(typeface);

		// The color is read from the preferences, defaulting to the back button text color
		final String defaultColor = String.format("#%06X", (0xFFFFFF & backButtonText.getCurrentTextColor()));
		// The mask drops the alpha byte, so a back text color of 0x80FF0000 gives the default
		// "#FF0000" and parses back as opaque red; a stored preference replaces that default.
		int oldColor = Color.parseColor(ZenlaroClientProxy.getInstance().getPrefs().getString("FooterActionMenuColor", defaultColor));

		threeDotText.setTextColor(oldColor);
		threeDotText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going through performClick hides the keyboard first and reaches the button's own
				// click listener, so a label click behaves like a button click.
				menuButton.performClick();
			}
		});

		// Adding the created action menu text on the Footerbar and giving it a content description for the accessibility function
		buttonLayout.addView(threeDotText);
		AccessibilityHelper.setDescription(threeDotText, actionMenuText, false);
	}

	private void initSeparator() {
		separatorLineLayout = (LinearLayout) findViewById(R.id.FooterBarSeparatorLineLayout);
		// Clearing first keeps exactly one separator in the layout, even if this runs again.
		separatorLineLayout.removeAllViews();
		separatorLineLayout.addView(separator);
	}

	/**
	 * Every inflated button reports clicks to this footer. The text labels are limited to two
	 * lines and kept out of focus, and the action and quick-launch buttons start hidden.
	 */
	private void initButtons() {
		// Initialize the back button
		backButton = (IconButton) findViewById(R.id.FooterBarBackButton);
		// These fixed content descriptions name the buttons independently of their visible text.
		backButton.setContentDescription("FB_LB");
		backButton.setOnIconButtonClickListener(this);
		backButtonText = (TextView) findViewById(R.id.FooterBarBackButtonText);
		backButtonText.setMaxLines(2);
		backButtonText.setFocusable(false);

		// Initialize the action button
		actionButton = (IconButton) findViewById(R.id.FooterBarActionButton);
		actionButton.setContentDescription("FB_MB_ACTION");
		actionButton.setOnIconButtonClickListener(this);
		actionButton.setVisibility(GONE);
		actionMenuIconBar = (LinearLayout) findViewById(R.id.FooterBarActionMenuIconBar);

		// Initialize the ok button
		okButton = (IconButton) findViewById(R.id.FooterBarOkButton);
		okButton.setContentDescription("FB_RB");
		okButton.setOnIconButtonClickListener(this);
		okButtonText = (TextView) findViewById(R.id.FooterBarOkButtonText);
		okButtonText.setMaxLines(2);
		okButtonText.setFocusable(false);

		// quickLaunchButton hidden by default:
		quickLaunchButton = (IconButton) findViewById(R.id.FooterBarQuickLaunchActionButton);
		quickLaunchButton.setContentDescription("FB_MB_QUICK_LAUNCH");
		quickLaunchButton.setOnIconButtonClickListener(this);
		setQuickLaunchButtonEnabled(false);
	}

	@Override
	public void dismissDialog() {
		// The dismissal is posted to the view's message queue, so it runs on the UI thread after
		// the current work. The isShowing check skips a dialog that was never shown or is already
		// closed.
		this.post(new Runnable() {
			@Override
			public void run() {
				if (threeDotDialog != null && threeDotDialog.isShowing()) {
					threeDotDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void setActionButtonVisible(boolean visible, String accessibilityHint) {
		actionButton.setVisibility(visible);
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			if (visible) {
				AccessibilityHelper.setDescription(actionButton, accessibilityHint, false, false);
			} else {
				// A hidden action button gets no hint; it is only passed to makeAccessible.
				AccessibilityHelper.makeAccessible(actionButton);
			}
		}
	}

	@Override
	public void setBackButton(String text, Bitmap defaultBitmap, Bitmap clickedBitmap) {
		backButtonText.setText(text);
		backButtonText.setVisibility(VISIBLE);
		// Clicks on the label go to onClick, which treats the label like the button, so the button
		// itself is made non-focusable below.
		backButtonText.setOnClickListener(this);
		backButton.setIcons(defaultBitmap, clickedBitmap);
		backButton.setFocusable(false);
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setDescription(backButtonText, true, text, true);
			AccessibilityHelper.makeAccessible(backButton);
		}
	}

	@Override
	public void setActionButtonIcons(Bitmap defaultBitmap, Bitmap clickedBitmap) {
		// Unlike the other buttons, the action button's icons become a state-list background
		// instead of going through setIcons.
		StateListDrawable iconsActionButton = ViewFactory.createBitmapStateDrawable(defaultBitmap, clickedBitmap);
		ViewUtils.setBackgroundDrawable(actionButton, iconsActionButton);
	}

	@Override
	public void setOkButton(String text, Bitmap defaultBitmap, Bitmap clickedBitmap) {
		okButtonText.setText(text);
		okButtonText.setVisibility(VISIBLE);
		okButtonText.setOnClickListener(this);
		okButton.setIcons(defaultBitmap, clickedBitmap);
		okButton.setFocusable(false);
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setDescription(okButtonText, true, text, true);
			AccessibilityHelper.makeAccessible(okButton);
		}
	}

	/**
	 * Rebuilds the icon bar from scratch on each call. Each visible item becomes an ACTIONMENUITEM
	 * button tagged with its FormItem, and hidden items are reached through one trailing three-dot
	 * button.
	 */
	public void setActionMenu(ItemPartition partition, ValueSource valueSource, Canvas2 canvas2, boolean disabled, Color2 textColors2) {
		showActionMenu = disabled;
		canvas = canvas2;
		actionMenuIconBar.removeAllViews();
		this.valueSource = valueSource;
		color = textColors2;
		this.partition = partition;
		// A null partition leaves the bar empty, but the fields above, including partition, are
		// already replaced.
		if (partition == null) return;
		FormItem[] actionMenuItems = partition.getVisibleItems();
		// add visible:
		for (int i = 0; i < actionMenuItems.length; i++) {
			FormItem item = actionMenuItems[i];
			IconButton actionMenuItemButton = new IconButton(getContext(), IconButton.ButtonType.ACTIONMENUITEM, this);
			actionMenuItemButton.setGravity(Gravity.CENTER_VERTICAL);
			// The same bitmap is passed as both the regular and the clicked icon.
			Bitmap icon = (Bitmap) item.getIcon();
			actionMenuItemButton.setIcons(icon, icon);
			actionMenuItemButton.setVisibility(true);
			// onIconButtonClick reads this tag back to tell the row listener which item was
			// clicked.
			actionMenuItemButton.setTag(item);
			ViewStyleHelper.applyHorizontalMargins(actionMenuItemButton);
			actionMenuIconBar.addView(actionMenuItemButton);
			if (AccessibilityHelper.isAccessibilityEnabled()) {
				AccessibilityHelper.setDescription(actionMenuItemButton, true, item.getHint(), item.isHidden());
			}
		}

		// last 3-dot - button to open-up hidden item
		if (partition.hasHiddenItems()) {
			IconButton actionMenuThreeDotButton = new IconButton(getContext(), IconButton.ButtonType.THREEDOT, this);
			// false selects the regular three-dot icon and true the clicked one.
			Bitmap regularThreeDotIcon = (Bitmap) valueSource.getThreeDotIcon(false);
			Bitmap clickedThreeDotIcon = (Bitmap) valueSource.getThreeDotIcon(true);
			actionMenuThreeDotButton.setIcons(regularThreeDotIcon, clickedThreeDotIcon);
			actionMenuThreeDotButton.setVisibility(true);
			// The wrapper layout lets addActionMenuText place the label next to the three-dot
			// button inside the same margins.
			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout.addView(actionMenuThreeDotButton);
			ViewStyleHelper.applyHorizontalMargins(linearLayout);
			actionMenuIconBar.addView(linearLayout);

			if (AccessibilityHelper.isAccessibilityEnabled()) {
				addActionMenuText(actionMenuThreeDotButton, linearLayout);
			}
		}
	}

	public IconButton getQuickLaunchButton() {
		return quickLaunchButton;
	}

	public void setQuickLaunchIcons(Bitmap defaultBitmap, Bitmap clickedBitmap) {
		quickLaunchButton.setIcons(defaultBitmap, clickedBitmap);
		// The button shows only when both bitmaps are given; either one being null hides it.
		quickLaunchButton.setVisibility(defaultBitmap != null && clickedBitmap != null);
	}

	public boolean isActionButtonVisible() {
		return actionButton != null && actionButton.getVisibility() == VISIBLE;
	}

	/**
	 * Hides the action button layout.
	 */
	public void hideActionButtonLayout() {
		// findViewById returns null if the layout has no such view, so the null check guards that
		// case.
		final View actionButtonLayout = findViewById(R.id.FooterBarActionButtonLinearLayout);
		if (actionButtonLayout != null) {
			actionButtonLayout.setVisibility(GONE);
		}
	}

	/**
	 * Applies the separator style.
	 * @param themeColor The separator color to set
	 * @param themeStyle The separator style to set
	 * @param themeWeight The separator weight to set
	 * @param themeColors The colors used for the separator background
	 * @param backgroundAvailable Whether the separator is visible
	 */
	public void applySeparatorStyle(int themeColor, byte themeStyle, byte themeWeight, ColorPair themeColors, boolean backgroundAvailable) {
		// Any exception in the styling below is logged and swallowed, and the separator keeps
		// whatever settings were applied before the failure.
		try {
			actionMenuItemsType = themeColors;

			// For a blended pair, when SideBar.backgroundColor isn't -1 it replaces the first
			// color, while the second color and the weight are kept and blending stays on.
			if (themeColors.isBlended()) {
				if (SideBar.backgroundColor != -1) {
					actionMenuItemsType =
							new ColorPair(SideBar.backgroundColor, themeColors.getSecond(), themeColors.getWeight(), true);
				}
			}

			Object holder;
			// createBackground may return a color as an Integer or a PaintDrawable; any other
			// result leaves the separator's background as it was.
			holder = ViewStyleHelper.createBackground(actionMenuItemsType, themeColors.getSecond());
			if (holder instanceof Integer) {
				this.separator.setSeparatorBackgroundColor(((int) holder));
			} else if (holder instanceof PaintDrawable) {
				this.separator.setSeparatorBackgroundDrawable((PaintDrawable) holder);
			}
			this.separator.setSeparatorColor(themeColor);
			this.separator.setSeparatorWeight(themeWeight);
			this.separator.setSeparatorStyle(themeStyle);
			this.separator.setSeparatorVisibility(backgroundAvailable);
		} catch (Exception e) {
			Log.e(FooterBar.TAG, "Exception in FooterBar: " + e.toString());
		}

	}

	public void setButtonTextStyles(Color2 backTextColor2, Color2 okTextColor2) {
		ViewStyleHelper.applyTextStyleDefault(backButtonText, backTextColor2);
		ViewStyleHelper.applyTextViewStyleAligned(okButtonText, okTextColor2, (byte) 1);
	}

	/**
	 * Each branch acts only when the matching button is enabled. Back and OK set the pressed state
	 * and ask the navigation listener to go back or forward. The action button takes focus, is
	 * pressed and has the action listener's state cleared, and quick launch hands the view to its
	 * listener. Nothing here clears the pressed state again.
	 */
	@Override
	public void onClick(View v) {
		// The check uses the button's enabled state even when the click came from its text label.
		if ((v.equals(backButtonText) || v.equals(backButton)) && backButton.isEnabled()) {
			setBackButtonPressed(true);
			if (navigationListener != null) {
				navigationListener.goBack();
			}
		} else if ((v.equals(okButtonText) || v.equals(okButton)) && okButton.isEnabled()) {
			setOkButtonPressed(true);
			if (navigationListener != null) {
				navigationListener.goNext();
			}
		} else if (v.equals(actionButton) && actionButton.isEnabled()) {
			v.requestFocusFromTouch();
			setActionButtonPressed(true);
			if (actionButtonListener != null) {
				actionButtonListener.clearState();
			}
		} else if (v.equals(quickLaunchButton) && quickLaunchButton.isEnabled()) {
			// The button is made focusable in touch mode first, because it was built not to be and
			// requestFocusFromTouch needs that.
			v.setFocusableInTouchMode(true);
			v.requestFocusFromTouch();
			if (quickLaunchListener != null) {
				// The tag is set only when a listener exists, and it replaces any earlier tag
				// before the view is handed over.
				v.setTag("FOOTER");
				quickLaunchListener.onClick(v);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Changes only the text and its description; the icon and visibility stay as they are.
	 */
	public void setBackButtonText(String text) {
		if (backButtonText != null) {
			backButtonText.setText(text);
			if (AccessibilityHelper.isAccessibilityEnabled()) {
				AccessibilityHelper.setDescription(backButtonText, true, text, true);
			}
		}
	}

	@Override
	public void onIconButtonClick(IconButton button) {
		if (button.getType() == IconButton.ButtonType.ACTIONMENUITEM) {
			// The item comes from the tag set in setActionMenu, and a row listener must already be
			// set.
			actionMenuItemListener.onRowChanged((FormItem) button.getTag());
		} else if (button.getType() == IconButton.ButtonType.THREEDOT) {
			String text = "";
			if (threeDotText != null) {
				text = threeDotText.getText().toString();
			}
			// Each click builds a new dialog from the stored hidden items, canvas, value source
			// and colors, replacing the reference to the previous one.
			threeDotDialog =
					new ButtonDialog(partition.getHiddenItems(), hotkeyListener, actionMenuItemListener, canvas.getBackgroundColor(),
							canvas, showActionMenu, valueSource, null, text, color);
			WindowManager.LayoutParams layoutParams = threeDotDialog.getWindow().getAttributes();
			// The dialog sits at the bottom, centred horizontally and moved right by half the
			// sidebar width; a 200-pixel sidebar gives x = 100.
			layoutParams.x = ScreenManager.sideBarWidth / 2;
			layoutParams.dimAmount = 0.4f;
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			threeDotDialog.show();
		} else {
			this.onClick(button);
		}
	}

	@Override
	public void setActionButtonListener(SignatureCallback actionButtonListener) {
		this.actionButtonListener = actionButtonListener;
	}

	public void setActionButtonPressed(boolean pressed) {
		actionButton.setPressed(pressed);
	}

	public void setActionMenuItemListener(RowListener actionMenuItemListener) {
		this.actionMenuItemListener = actionMenuItemListener;
	}

	public void setBackButtonEnabled(boolean enabled) {
		// INVISIBLE keeps the label's space in the layout, so the other footer buttons don't move
		// when back is disabled.
		backButtonText.setVisibility(enabled ? VISIBLE : INVISIBLE);
		backButton.setVisibility(enabled);
	}

	public void setBackButtonPressed(boolean pressed) {
		backButton.setPressed(pressed);
	}

	@Override
	public void setFooterbarVisible(boolean visible) {
		// GONE, unlike INVISIBLE, also removes the footer's space from the parent layout.
		this.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setHotkeyListener(KeyEventHandler hotkeyListener) {
		this.hotkeyListener = hotkeyListener;
	}

	@Override
	public void setNavigationListener(NavigationListener navigationListener) {
		this.navigationListener = navigationListener;
	}

	@Override
	public void setOkButtonEnabled(boolean enabled) {
		okButtonText.setVisibility(enabled ? VISIBLE : INVISIBLE);
		okButton.setVisibility(enabled);
	}

	public void setOkButtonPressed(boolean pressed) {
		okButton.setPressed(pressed);
	}

	public void setQuickLaunchButtonEnabled(boolean visible) {
		// Despite the method name, this only sets the button's visibility through the boolean
		// overload.
		quickLaunchButton.setVisibility(visible);
	}

	/**
	 * Sets the listener that is called when the quick launch button is clicked.
	 */
	public void setQuickLaunchButtonListener(View.OnClickListener listener) {
		this.quickLaunchListener = listener;
	}
}
