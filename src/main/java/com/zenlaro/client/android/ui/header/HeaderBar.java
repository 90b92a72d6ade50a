/*
 * Builds an app header: after inflating its layout, it places a left icon bar (sidebar and
 * screen-type buttons), a title view and a right icon bar into a frame layout, and puts a
 * separator view into a separator line layout. setActionMenu rebuilds the right bar from a
 * partition's visible items, adding a three-dot button when hidden items exist; the quick-launch
 * and switch-view buttons are added or removed by their own setters. After such changes,
 * updateButtonCounts counts the visible children of each bar and hands the counts to the title
 * view, which recomputes its side padding. Every icon button reports clicks to onIconButtonClick,
 * which routes them to listeners that must already be set.
 */
package com.zenlaro.client.android.ui.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.radio.BaseScreenView;
import app.radio.KeyEventHandler;
import app.radio.RowListener;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton.ButtonType;

import app.model2.Canvas2;
import app.model2.ColorPair;
import app.model2.Color2;
import app.model2.ValueSource;

import app.form4.FormItem;
import app.form4.ItemPartition;

import app.sidebar.SideBar;
import app.sidebar.SidebarListener;

import app.dialog.ButtonDialog;

import app.core2.ZenlaroClientProxy;

import accessibility.AccessibilityHelper;

import app.ui.helpers.ViewStyleHelper;

import app.ui.header.HeaderIconBar;
import app.ui.header.ScreenHost;
import app.ui.header.SwitchViewListener;
import header.TitleBarListener;

import app.ui.style.SeparatorView;

public class HeaderBar extends LinearLayout implements IconButton.OnIconButtonClickListener, ScreenHost {

	private HeaderBarTextView titleView;

	private HeaderIconBar leftButtonBar;
	private HeaderIconBar rightButtonBar;

	private TextView actionMenuLabel;
	/**
	 * Passed to the ButtonDialog built when the three-dot button is clicked; set only by
	 * setActionMenu.
	 */
	private boolean actionMenuOpen = false;
	
	/**
	 * Holds the most recently opened overflow dialog, so resetScreen can dismiss it.
	 */
	private ButtonDialog actionMenuDialog;

	private SidebarListener sideBarListener;
	private SwitchViewListener switchViewListener;
	private SeparatorView separator;
	private FrameLayout frameLayout;
	private LinearLayout separatorLineLayout;

	/**
	 * This field and the menu fields below are stored by setActionMenu and read only when the
	 * three-dot dialog is built.
	 */
	private Canvas2 menuContext;
	private KeyEventHandler hotkeyListener;
	private RowListener actionMenuItemListener;
	private ColorPair headerState;
	private View.OnClickListener quickLaunchListener;
	private BaseScreenView clearFocusListener;
	private ItemPartition actionMenu;
	private Color2 menuSettings;
	private ValueSource menuIconSource;

	private IconButton sideBarButton;
	private IconButton switchViewButton;
	private IconButton screenTypeButton;
	private IconButton quickLaunchButton;


	public HeaderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Child views cannot take focus, so D-pad focus stops at the header itself rather than at
		// its buttons.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		// Must run before any findViewById call, because the frame and separator layouts come from
		// this inflated layout.
		LayoutInflater.from(context).inflate(R.layout.header_bar, this);

		titleView = new HeaderBarTextView(getContext());
		frameLayout = (FrameLayout) findViewById(R.id.HeaderBarFrameLayout);

		leftButtonBar = new HeaderIconBar(getContext(), titleView, Gravity.LEFT | Gravity.CENTER_VERTICAL);

		sideBarButton = new IconButton(getContext(), ButtonType.SIDEBAR, this);
		sideBarButton.setContentDescription("SIDEBAR_CLOSE");
		// Hidden until setSideBarButtonVisibility(true), so it starts out outside the left button
		// count.
		sideBarButton.setVisibility(GONE);
		sideBarButton.setFocusable(false);
		ViewStyleHelper.applyHorizontalMargins(sideBarButton);
		leftButtonBar.addIconButton(sideBarButton);
		// FrameLayout draws children in the order they are added: left bar first, then the title,
		// then the right bar on top.
		frameLayout.addView(leftButtonBar);

		screenTypeButton = new IconButton(getContext(), ButtonType.NONE, this);
		ViewStyleHelper.applyHorizontalMargins(screenTypeButton);
		screenTypeButton.setVisibility(GONE);
		leftButtonBar.addIconButton(screenTypeButton);

		separator = new SeparatorView(getContext());

		frameLayout.addView(titleView);

		rightButtonBar = new HeaderIconBar(getContext(), titleView, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		// Created but not attached; it joins the right bar only through
		// setSwitchViewButtonEnabled(true).
		switchViewButton = new IconButton(getContext(), ButtonType.SWITCHVIEW, this);
		switchViewButton.setContentDescription("HB_SWITCH_VIEW");
		ViewStyleHelper.applyHorizontalMargins(switchViewButton);
		frameLayout.addView(rightButtonBar);

		// Also not attached here; setQuickLaunchButtonIcons or setQuickLaunchButtonEnabled(true)
		// puts it at the start of the right bar.
		quickLaunchButton = new IconButton(getContext(), ButtonType.QUICKLAUNCH,
				this);
		ViewStyleHelper.applyHorizontalMargins(quickLaunchButton);
		quickLaunchButton.setContentDescription("HB_QUICK_LAUNCH");
		setContentDescription("HeaderBar");

		// At this point both button counts are zero, so each side gets only the base spacing.
		titleView.applyPadding();
		setupSeparatorLine();
		// keep the title clear of the left button bar
		leftButtonBar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Replaces the left padding set by applyPadding with the left bar's actual width.
				// Whichever of the two runs last decides the title's left inset.
				titleView.setPadding(v.getWidth(), titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
			}
		});
	}

	/**
	 * Adds a text label in front of the three-dot button (index 0 of its wrapper). It copies the
	 * title's typeface and pixel size, and a click on it forwards to button.performClick, which
	 * reaches onIconButtonClick.
	 */
	private void addActionMenuLabel(final IconButton button, LinearLayout layout) {
		String label = ZenlaroClientProxy.getInstance().getTextProvider().getVoiceCommand("header-action-menu");

		AccessibilityHelper.clearDescription(button);

		actionMenuLabel = new TextView(getContext());
		actionMenuLabel.setText(label.toUpperCase());
		actionMenuLabel.setGravity(Gravity.CENTER_VERTICAL);
		Typeface tf = titleView.getTypeface();
		float size = titleView.getTextSize();
		actionMenuLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		actionMenuLabel.setTypeface(tf);

		// The default is the title's current colour with alpha dropped, formatted as six hex
		// digits; for example 0xFF336699 becomes "#336699". Color.parseColor throws
		// IllegalArgumentException if the stored preference is not a valid colour string.
		String defaultColor = String.format("#%06X", (0xFFFFFF & titleView.getCurrentTextColor()));
		int color = Color.parseColor(ZenlaroClientProxy.getInstance().getPrefs().getString("HeaderActionMenuColor", defaultColor));
		actionMenuLabel.setTextColor(color);
		actionMenuLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button.performClick();
			}
		});

		layout.addView(actionMenuLabel, 0);

		AccessibilityHelper.setDescription(actionMenuLabel, label, false);
	}

	private void setupSeparatorLine() {
		separatorLineLayout = (LinearLayout) findViewById(R.id.HeaderBarSeparatorLineLayout);
		separatorLineLayout.removeAllViews();
		separatorLineLayout.addView(separator);
	}

	/**
	 * Only direct children whose visibility is VISIBLE are counted. The three-dot button counts as
	 * one child because it sits inside its own wrapper layout. Each setter call makes the title
	 * repad twice.
	 */
	private void updateButtonCounts() {
		int count = 0;
		for (int c = 0; c < leftButtonBar.getChildCount(); c += 1) {
			View child = leftButtonBar.getChildAt(c);
			if (child.getVisibility() == VISIBLE)
				count += 1;
		}
		titleView.setLeftButtonCount(count);
		count = 0;
		for (int c = 0; c < rightButtonBar.getChildCount(); c += 1) {
			View child = rightButtonBar.getChildAt(c);
			if (child.getVisibility() == VISIBLE)
				count += 1;
		}
		titleView.setRightButtonCount(count);
	}

	@Override
	public void resetScreen() {
		// Posted so the dismissal runs later on the view's UI thread instead of in the caller's
		// context.
		post(new Runnable() {
			@Override
			public void run() {
				if (actionMenuDialog != null && actionMenuDialog.isShowing()) {
					actionMenuDialog.dismiss();
				}
			}
		});

	}

	@Override
	public void setSwitchViewIcons(Bitmap iconNormal, Bitmap iconFocused) {
		switchViewButton.setIcons(iconNormal, iconFocused);
	}

	public void setActionMenu(ItemPartition actionMenu, ValueSource iconSource, Canvas2 menuContext, boolean actionMenuOpen, Color2 menuSettings){
		this.actionMenuOpen = actionMenuOpen;
		this.menuContext = menuContext;
		// Clears the whole right bar, including the quick-launch and switch-view buttons. Those
		// must be re-added after this call if they should stay.
		rightButtonBar.removeAllViews();
		menuIconSource = iconSource;
		this.menuSettings = menuSettings;
		this.actionMenu = actionMenu;
		// A null menu leaves the right bar empty and only recounts the buttons.
		if(actionMenu == null) {
			updateButtonCounts();
			return;
		}

		FormItem[] iArray = actionMenu.getVisibleItems();


		for (int idx = 0; idx < iArray.length; idx++) {
			FormItem menuItem = iArray[idx];

			IconButton btn = new IconButton(getContext(), ButtonType.ACTIONMENUITEM, this);
			// The item's icon is cast straight to Bitmap, so a non-Bitmap icon throws
			// ClassCastException here.
			Bitmap image = (Bitmap) menuItem.getIcon();
			btn.setIcons(image, image);
			btn.setVisibility(true);
			// The tag carries the FormItem, so a click can hand that exact item to
			// actionMenuItemListener.
			btn.setTag(menuItem);

			ViewStyleHelper.applyHorizontalMargins(btn);

			rightButtonBar.addIconButton(btn);

			if (AccessibilityHelper.isAccessibilityEnabled())
				AccessibilityHelper.setDescription(btn, true, menuItem.getHint(), menuItem.isHidden());
		}

		if(actionMenu.hasHiddenItems()){
			IconButton btn = new IconButton(getContext(), ButtonType.THREEDOT, this);
			Bitmap b0 = (Bitmap) iconSource.getMenuIcon(false);
			Bitmap b1 = (Bitmap) iconSource.getMenuIcon(true);
			btn.setIcons(b0, b1);
			btn.setVisibility(true);

			// The three-dot button is wrapped in its own horizontal layout so that
			// addActionMenuLabel can place a label beside it.
			LinearLayout menuLayout = new LinearLayout(getContext());
			menuLayout.setGravity(Gravity.CENTER_VERTICAL);
			menuLayout.addView(btn);
			ViewStyleHelper.applyHorizontalMargins(menuLayout);

			rightButtonBar.addView(menuLayout);

			// The label exists only with accessibility enabled; without it the dialog header text
			// is empty unless a label from an earlier call remains.
			if (AccessibilityHelper.isAccessibilityEnabled())
				addActionMenuLabel(btn, menuLayout);
		}
		updateButtonCounts();
	}

	public IconButton getQuickLaunchButton() {
		return quickLaunchButton;
	}

	public View getSwitchViewButton() {
		return switchViewButton;
	}

	public void setQuickLaunchButtonIcons(Bitmap iconNormal, Bitmap idonFocused) {
		quickLaunchButton.setIcons(iconNormal, idonFocused);
		// Places the quick-launch button first in the right bar, ahead of any action-menu buttons
		// already there.
		rightButtonBar.addIconButtonAtStart(quickLaunchButton);
		updateButtonCounts();
	}

	public void setSideBarButtonIcons(Bitmap iconNormal, Bitmap iconFocussed) {
		// If either bitmap is null the call does nothing, so both icons must be supplied together.
		if(iconNormal != null && iconFocussed != null){
			sideBarButton.setIcons(iconNormal, iconFocussed);
		}
	}

	public void removeSwitchViewButton() {
		rightButtonBar.removeView(switchViewButton);
	}

	public void setSeparatorStyle(int separatorColor, byte separatorStyle, byte separatorWeight, ColorPair headerState, boolean showSeparator) {

		try {
			this.headerState = headerState;

			// A blended state whose weight is not 2 takes SideBar.overrideColor as its first
			// colour when an override is set (-1 means none), keeping its second colour and
			// weight.
			if(headerState.isBlended() && SideBar.overrideColor != -1 && headerState.getWeight() != 2){
				this.headerState = new ColorPair(SideBar.overrideColor, headerState.getSecond(), headerState.getWeight(), true);
			}

			Object background = ViewStyleHelper.createBackground(this.headerState, headerState.getFirst());

			// createBackground yields either a colour int or a PaintDrawable; any other result
			// leaves the separator background as it was.
			if(background instanceof Integer){
				separator.setSeparatorBackgroundColor((Integer) background);
			}else if (background instanceof  PaintDrawable){
				separator.setSeparatorBackgroundDrawable((PaintDrawable)background);
			}

			separator.setSeparatorColor(separatorColor);
			separator.setSeparatorWeight(separatorWeight);

			separator.setSeparatorStyle(separatorStyle);
			separator.setSeparatorVisibility(showSeparator);

		} catch (Exception e) {
			Log.e("HEADER", "Exception in HeaderBar: " + e.toString());
		}
	}

	public void setTitleAlignment(Color2 color, byte align) {
		ViewStyleHelper.applyTextViewStyleAligned(titleView, color, align);
		// The alignment is stored before updateButtonCounts so that repadding uses the new mode;
		// setAlignment alone does not repad.
		titleView.setAlignment(align);
		updateButtonCounts();
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void onIconButtonClick(final IconButton button) {
		// Focus is cleared before any branch, so this also happens for buttons that match no
		// branch.
		if(clearFocusListener != null)
			clearFocusListener.clearComponentFocus();
		// Fixed buttons are matched by identity first, then generated buttons by type. The
		// matching listener must have been set, or this throws NullPointerException.
		if (button.equals(sideBarButton)) {
			sideBarListener.setVisible(true);
			sideBarListener.setExpanded(false);
		} else
		if (button.equals(switchViewButton)) {
			switchViewListener.onSwitchViewClicked();
		} else
		if (button.equals(quickLaunchButton)) {
			// The "HEADER" tag lets the quick-launch listener tell that the click came from the
			// header.
			button.setTag("HEADER");
			quickLaunchListener.onClick(button);
		} else
		if(button.getType() == ButtonType.ACTIONMENUITEM){
			actionMenuItemListener.onRowChanged((FormItem) button.getTag());
		}else
		if(button.getType() == ButtonType.THREEDOT){
			String headerAM = "";
			if(actionMenuLabel != null){
				headerAM = actionMenuLabel.getText().toString();
			}

			// The dialog lists the partition's hidden items. Its colour and context come from
			// menuContext, so setActionMenu must have run with a non-null menu.
			actionMenuDialog = new ButtonDialog(actionMenu.getHiddenItems(), hotkeyListener, actionMenuItemListener,
					menuContext.getBackgroundColor(), menuContext, actionMenuOpen, menuIconSource, null, headerAM, menuSettings);

			// The window's attribute object is edited before show(), which dims what lies behind
			// it to 40% and pins it to the top-right corner.
			WindowManager.LayoutParams params = actionMenuDialog.getWindow().getAttributes();
			params.dimAmount = 0.4f;
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			actionMenuDialog.show();
		}
	}

	public void setActionMenuItemListener(RowListener actionMenuListener) {
		this.actionMenuItemListener = actionMenuListener;
	}

	public void setClearFocusListener(BaseScreenView clearFocusListener){
		this.clearFocusListener = clearFocusListener;
	}

	public void setHeaderTitle(String headerTitle) {
		this.titleView.setText(headerTitle);
	}

	public void setHotkeyListener(KeyEventHandler hotkeyListener) {
		this.hotkeyListener = hotkeyListener;
	}

	public void setQuickLaunchButtonEnabled(boolean enabled) {
		// Adding puts the button first; removing takes it out of the right bar; both then recount.
		if(enabled)
			rightButtonBar.addIconButtonAtStart(quickLaunchButton);
		else
			rightButtonBar.removeIconButton(quickLaunchButton);
		updateButtonCounts();
	}
	
	public void setQuickLaunchButtonListener(View.OnClickListener listener) {
		this.quickLaunchListener = listener;
	}

	@Override
	public void setScreenTitle(String title) {
		titleView.setText(title);
	}

	public void setScreenTypeIconBitmap(Bitmap b) {
		// A null bitmap hides the button and keeps its old icons; a non-null bitmap is used for
		// both normal and focused states.
		screenTypeButton.setVisibility(b != null ? VISIBLE : GONE);
		if (b != null) screenTypeButton.setIcons(b, b);
		updateButtonCounts();
	}

	public void setSideBarButtonVisibility(boolean visible) {
		sideBarButton.setVisibility(visible ? VISIBLE : GONE);
		updateButtonCounts();
	}

	public void setSideBarEventListener(SidebarListener listener) {
		this.sideBarListener = listener;
	}

	@Override
	public void setSwitchViewButtonEnabled(boolean enabled) {
		// Only with accessibility enabled, the spoken "change-view" text is set or cleared on the
		// button.
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			if (enabled) {
				String switchViewLabel = ZenlaroClientProxy.getInstance().getTextProvider().getVoiceCommand("change-view");
				AccessibilityHelper.setDescription(switchViewButton, switchViewLabel, true, false);
			} else
				AccessibilityHelper.clearDescription(switchViewButton);
		}
		if (enabled) {
			// Appended after any action-menu buttons, so it ends up last in the right bar.
			rightButtonBar.addIconButton(switchViewButton);
		} else {
			rightButtonBar.removeIconButton(switchViewButton);
		}
		updateButtonCounts();
	}
	
	@Override
	public void setSwitchViewButtonListener(SwitchViewListener listener) {
		this.switchViewListener = listener;
	}

	@Override
	public void setSwitchViewButtonVisible(boolean visible) {
		setSwitchViewButtonEnabled(visible);
	}

	public void setTitleBarListener(TitleBarListener listener) {
	}
}
