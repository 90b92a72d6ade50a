/*
 * Base for modal dialogs built from one inflated layout with a header, a scrollable content area
 * and a footer of confirm and cancel buttons. The constructor inflates and styles the layout.
 * Subclasses then fill it through setupDialog, or through setupHeader, setupText and setupFooter,
 * and add views with addContentView. Footer button taps go to this dialog's onClick, since it
 * registers itself as their listener. On HMT devices the header close icon is suppressed, the
 * footer is an icon-button bar, and the window fills the screen over a transparent background;
 * elsewhere the window has a fixed width and wraps its content.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.NonFocusingScrollView;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

import app.core2.ZenlaroClientProxy;
import app.customization.LookupView;
import app.layout.Slice;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.Theme;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;

import accessibility.AccessibilityHelper;

import java.util.ArrayList;

public abstract class ModalDialog extends BaseDialog implements View.OnClickListener
{
	/**
	 * Every view passed to addContentView, in insertion order; getButtons returns this same list,
	 * not a copy.
	 */
	private ArrayList<View> buttons = new ArrayList<View>();
	protected TextView titleView;
	protected TextView textView;
	private LinearLayout contentLayout;
	protected View okButton;
	protected View cancelButton;
	protected ImageView headerCancelButton;
	/**
	 * Icons are held as Object and cast to Bitmap when applied; on HMT devices setupFooter fills
	 * them only while they are still null and the matching text is non-blank.
	 */
	protected Object okIcon;
	protected Object backIcon;

	private View dialogView;

	public ModalDialog(Theme theme)
	{
		// The dialog is attached to the activity held by the client proxy, so that activity must
		// exist before any subclass is built.
		super(ZenlaroClientProxy.getInstance().getActivity());
		dialogView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.modal_dialog, null);
		if  (AccessibilityHelper.isHmtDevice())
		{
		AccessibilityHelper.makeAccessible(dialogView);
		}
		contentLayout = (LinearLayout) dialogView.findViewById(R.id.ModalDialogContentLayout);
		final Metrics metrics = theme.getMetrics();
		final NonFocusingScrollView scrollView = (NonFocusingScrollView) dialogView.findViewById(R.id.ModalDialogScrollView);
		// The scroll area's background and scroll bar follow the theme's metrics and scroll-bar
		// flag.
		scrollView.setBackgroundColor(metrics.getStride());
		ViewStyleHelper.setDialogScrollBarStyle(scrollView, theme.isScrollBarEnabled(), metrics.getHeight());
		setContentView(dialogView);
		
		// Touches that arrive while another window obscures this one are discarded by the
		// framework.
		dialogView.setFilterTouchesWhenObscured(true);
	}

	/**
	 * Nothing is hidden when the input method is inactive or no view has focus.
	 */
	private void hideKeyboard()
	{
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();

		if (imm.isActive() && view != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * HMT footer only: okButton is bound to the text view, so taps on the text, not on the
	 * separate IconButton, reach onClick.
	 */
	private void setupOkButton(String okText, Theme theme, LinearLayout footerBarLayout)
	{
		okButton = footerBarLayout.findViewById(R.id.FooterBarOkButtonText);
		final IconButton iconButton = (IconButton) footerBarLayout.findViewById(R.id.FooterBarOkButton);
		((TextView) okButton).setText(StringUtil.toStringOptionalUpper(okText, theme.isButtonTextUppercase()));
		okButton.setOnClickListener(this);
		AccessibilityHelper.setDescription(okButton, okText, false);
		iconButton.setFocusable(false);
		okButton.setFocusable(false);
		iconButton.setIcons((Bitmap) okIcon, (Bitmap) okIcon);
		final Color2 okButtonTextStyle = theme.getOkButtonSlice().getKind();

		ViewStyleHelper.applyTextViewStyleAligned((TextView) okButton, okButtonTextStyle, (byte) 1);
		AccessibilityHelper.applyHmtStyle((LinearLayout) footerBarLayout.findViewById(R.id.FooterBarOkButtonLayout));
		AccessibilityHelper.applyHmtStyle(iconButton);
	}

	private void setupBackButton(String cancelText, Theme theme, LinearLayout footerBarLayout)
	{
		cancelButton = footerBarLayout.findViewById(R.id.FooterBarBackButtonText);
		final IconButton iconButton = (IconButton) footerBarLayout.findViewById(R.id.FooterBarBackButton);
		((TextView) cancelButton).setText(StringUtil.toStringOptionalUpper(cancelText, theme.isButtonTextUppercase()));
		cancelButton.setOnClickListener(this);
		AccessibilityHelper.setDescription(cancelButton, cancelText, false);
		iconButton.setFocusable(false);
		cancelButton.setFocusable(false);
		iconButton.setIcons((Bitmap) backIcon, (Bitmap) backIcon);
		final Color2 cancelButtonTextStyle = theme.getCancelButtonSlice().getKind();

		ViewStyleHelper.applyTextStyleDefault((TextView) cancelButton, cancelButtonTextStyle);
		AccessibilityHelper.applyHmtStyle((LinearLayout) footerBarLayout.findViewById(R.id.FooterBarBackButtonLayout));
		AccessibilityHelper.applyHmtStyle(iconButton);
	}

	public void addContentView(View view)
	{
		buttons.add(view);
		contentLayout.addView(view);
	}

	@Override
	public void dismiss()
	{
		// The keyboard is hidden first, using the focused view's window token.
		hideKeyboard();
		super.dismiss();
	}
	
	public ArrayList<View> getButtons()
	{
		return buttons;
	}

	public void setupFooter(String cancelText, String okText, Theme theme)
	{
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// This path builds the icon-button footer and returns, so none of the standard footer code
		// below runs.
		if  (AccessibilityHelper.isHmtDevice())
		{
			LookupView lookupView = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getCustomizationManager().getUpdater();
			if(okIcon == null && !StringUtil.isBlank(okText))
			{
				okIcon = lookupView.getOkIcon(false);
			}
			if(backIcon == null && !StringUtil.isBlank(cancelText))
			{
				backIcon = lookupView.getBackIcon(false);
			}
			LinearLayout footerLayout = (LinearLayout) dialogView.findViewById(R.id.FooterLayout);
			footerLayout.setPadding(0, 0, 0, 0);
			final LinearLayout footerBarLayout = (LinearLayout) inflater.inflate(R.layout.hmt_modal_dialog_footer_bar, null);
			footerBarLayout.setBackgroundColor(theme.getMetrics().getStride());
			footerLayout.addView(footerBarLayout);
			setupOkButton(okText, theme, footerBarLayout);
			// The back button is set up only for non-blank cancel text, while the OK button is set
			// up in every case.
			if (!StringUtil.isBlank(cancelText))
			{
				setupBackButton(cancelText, theme, footerBarLayout);
			}
			return;
		}

		final LinearLayout footerLayout = (LinearLayout) dialogView.findViewById(R.id.FooterLayout);
		LinearLayout footerBarLayout;
		// headerCancelButton is assigned in setupHeader, which must therefore run before this
		// line. Two buttons are used only when there is cancel text and the header has no close
		// icon; setupDialog, for example, passes null cancel text and always gets the confirm-only
		// footer.
		if (!StringUtil.isBlank(cancelText) && headerCancelButton.getVisibility() == View.GONE)
		{
			footerBarLayout = (LinearLayout) inflater.inflate(R.layout.modal_dialog_cancel_confirm_footer, null);
			footerLayout.addView(footerBarLayout);
			cancelButton = (Button) footerBarLayout.findViewById(R.id.ModalDialogCancelButton);
			okButton = (Button) footerBarLayout.findViewById(R.id.ModalDialogConfirmButton);
		}
		else
		{
			footerBarLayout = (LinearLayout) inflater.inflate(R.layout.modal_dialog_confirm_footer, null);
			footerLayout.addView(footerBarLayout);
			okButton = (Button) footerBarLayout.findViewById(R.id.ModalDialogConfirmButton);
		}
		// Each button is capped at two lines with a trailing ellipsis, and its taps go to onClick.
		if (cancelButton != null)
		{
			final Slice cancelSlice = theme.getCancelButtonSlice();
			ViewStyleHelper.applyButtonStyle((Button) cancelButton, cancelSlice.getMode(), cancelSlice.getOffsets(), cancelSlice.getKind(), (byte) 2, cancelSlice.getCount());
			((Button) cancelButton).setMaxLines(2);
			((Button) cancelButton).setEllipsize(TextUtils.TruncateAt.END);
			((Button) cancelButton).setText(StringUtil.toStringOptionalUpper(cancelText,theme.isButtonTextUppercase()));
			cancelButton.setOnClickListener(this);
		}
		if (okButton != null)
		{
			final Slice okSlice = theme.getOkButtonSlice();
			ViewStyleHelper.applyButtonStyle((Button) okButton, okSlice.getMode(), okSlice.getOffsets(), okSlice.getKind(), (byte) 2, okSlice.getCount());
			((Button) okButton).setMaxLines(2);
			((Button) okButton).setEllipsize(TextUtils.TruncateAt.END);
			((Button) okButton).setText(StringUtil.toStringOptionalUpper(okText, theme.isButtonTextUppercase()));
			okButton.setOnClickListener(this);
		}
	}

	/**
	 * The header comes first because setupFooter reads the header close button's visibility.
	 */
	protected void setupDialog(Bitmap icon, String header, String text, boolean kind, String footer, Theme theme)
	{
		setupHeader(icon, header, kind, theme);
		setupText(text, theme);
		setupFooter(null, footer, theme);
	}

	protected void setupHeader(Bitmap iconBitmap, String header, boolean kind, Theme theme)
	{
		final Metrics metrics = theme.getMetrics();
		final Provider provider = theme.getProvider();
		final LinearLayout headerLayout = (LinearLayout) dialogView.findViewById(R.id.ModalDialogHeader);
		headerLayout.setMinimumHeight(UiDimens.headerMinHeight);
		headerLayout.setBackgroundColor(metrics.getOffsetX());
		final ImageView headerIconImageView = (ImageView) dialogView.findViewById(R.id.ModalDialogIcon);
		headerIconImageView.setImageBitmap(iconBitmap);
		headerIconImageView.setVisibility(iconBitmap == null ? View.GONE : View.VISIBLE);
		titleView = (TextView) dialogView.findViewById(R.id.ModalDialogTitle);
		titleView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// The title is upper-cased when theme.isFlagged is true and is capped at two lines.
		titleView.setText(StringUtil.toStringOptionalUpper(header, theme.isFlagged()));
		ViewStyleHelper.applyTextStyleDefault(titleView, theme.getTitleBrush());
		headerCancelButton = (ImageView) dialogView.findViewById(R.id.ModalDialogHeaderCancelButton);

		if (AccessibilityHelper.isHmtDevice())
		{
			// HMT devices never show the header close icon, whatever kind says.
			kind = false;
		}

		if (kind == true)
		{
			headerCancelButton.setImageDrawable(ViewFactory.createBitmapStateDrawable((Bitmap) provider.getCancelIcon(false), (Bitmap) provider.getCancelIcon(true)));
			// Tapping the close icon only dismisses the dialog, which also hides the keyboard.
			headerCancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		}
		else
		{
			headerCancelButton.setVisibility(View.GONE);
		}
		textView = (TextView) dialogView.findViewById(R.id.ModalDialogText);
		// Hidden here; setupText shows it again when the text is non-blank.
		textView.setVisibility(View.GONE);
		// The whole header is hidden only when there is no close icon, no icon bitmap and a blank
		// title.
		headerLayout.setVisibility(((kind == false && iconBitmap == null && StringUtil.isBlank(header)) ? View.GONE : View.VISIBLE));
	}

	protected void setupText(String text, Theme theme)
	{
		textView = (TextView) dialogView.findViewById(R.id.ModalDialogText);
		ViewStyleHelper.applyTextStyleDefault(textView, theme.getTextBrush());
		textView.setText(text);
		textView.setVisibility(StringUtil.isBlank(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final int size = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
		final boolean hmtDevice = AccessibilityHelper.isHmtDevice();

		if (hmtDevice)
		{
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		else
		{
			getWindow().setBackgroundDrawableResource(R.drawable.dialog_panel);
		}
		// full screen on HMT devices, otherwise screen width x wrap content
		getWindow().setLayout(hmtDevice ? LinearLayout.LayoutParams.MATCH_PARENT : size, //
				hmtDevice ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
	}
}
