/*
 * Builds a one-row list item from the R.layout.spacer layout: a title with an optional icon,
 * placed between a top and a bottom divider line. The constructor picks alignment and the top
 * line's state from the item's marker type and alignments, then fills the row through bindItem.
 * bindItem reads one index of a ProgressDataSource and hands the values to setContent. setContent
 * sets the colours, line visibility, text style and icon, so it can refill the same view for
 * another index.
 */
package app.ui4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;

import app.bitmap2.BitmapCodec;

import app.model2.Color2;

import app.model4.ProgressDataSource;

import app.ui.helpers.ViewStyleHelper;

import app.ui.style.UiDimens;

import app.util.StringUtil;

public class ButtonView extends LinearLayout {

    private static final String TAG = ButtonView.class.getSimpleName();
	
	private final LinearLayout titleLayout;
	private final TextView titleText;
	private final View lineTop;
	private final View lineBottom;
	/**
	 * Inflated row, added as this view's only child; the title, its layout and both lines are all
	 * found inside it.
	 */
	private final LinearLayout cont;
	
	public ButtonView(final Context ctx, ProgressDataSource dataSource, int idx) {
		super(ctx);
		
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.makeAccessible(this);
		}
		
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		
		final LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		// Inflated without a parent. The minimum height multiplies by 0, so it is always zero.
		cont = (LinearLayout) layoutInflater.inflate(R.layout.spacer, null);
		cont.setMinimumHeight(0 * UiDimens.buttonMinHeight);
		titleLayout = (LinearLayout) cont.findViewById(R.id.SpacerTitleLayout);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		lineTop = cont.findViewById(R.id.SpacerLineTop);
		lineBottom = cont.findViewById(R.id.SpacerLineBottom);

		// gravity adjust
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		byte markerType = dataSource.getMarkerType(idx);
		byte iconAlign = dataSource.getIconAlign(idx);
		byte itemAlign  = dataSource.getItemAlign(idx);
		
		// Marker 1 centres the title and marker 4 right-aligns it. Marker 2 aligns by itemAlign: 2
		// is centre, 1 is right, anything else is left. Every other marker, including 3, aligns
		// left. All cases hide the top line except marker 2 with an iconAlign other than 1.
		switch (markerType) {
		case 1:
			lineTop.setVisibility(View.GONE);
			layoutParams.gravity = Gravity.CENTER;
			titleLayout.setGravity(Gravity.CENTER);
			break;
		case 2:
			// Example: marker 2, iconAlign 0 and itemAlign 1 keep the top line, tinted with the
			// item's background colour, and right-align the title.
			if (iconAlign == 1) {
				lineTop.setVisibility(View.GONE);
			} else {
				lineTop.setBackgroundColor(dataSource.getBackgroundColor(idx));
			}
			
			switch (itemAlign) {
			case 2:
				layoutParams.gravity = Gravity.CENTER;
				titleLayout.setGravity(Gravity.CENTER);
				break;
			case 1:
				layoutParams.gravity = Gravity.RIGHT;
				titleLayout.setGravity(Gravity.RIGHT);
				break;
			default:
				layoutParams.gravity = Gravity.LEFT;
				titleLayout.setGravity(Gravity.LEFT);
				break;
			}
			break;
		case 4:
			lineTop.setVisibility(View.GONE);
			layoutParams.gravity = Gravity.RIGHT;
			titleLayout.setGravity(Gravity.RIGHT);
			break;
		default:
			lineTop.setVisibility(View.GONE);
			layoutParams.gravity = Gravity.LEFT;
			titleLayout.setGravity(Gravity.LEFT);
			break;
		}
		titleLayout.setLayoutParams(layoutParams);
		titleText = (TextView) cont.findViewById(R.id.SpacerTitleText);
		titleText.setSingleLine(true);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		// Must run after titleText is assigned, because setContent writes to it.
		bindItem(dataSource, idx);
		this.addView(cont);
	}

	/**
	 * View aus Titel, Bitmap und Farben befuellen
	 */
	public void setContent(final String info, final Bitmap bmp, final Color2 color, final byte iconAlign, final byte markerType, final int backgroundColor) {
		// Both lines get the colour first; the switch below only decides which of them are shown.
		lineTop.setBackgroundColor(backgroundColor);
		lineBottom.setBackgroundColor(backgroundColor);
		
		
		// iconAlign 1 hides both lines and fills the whole row with the background colour instead.
		// One params object sizes both the inner row and this view to full width.
		switch (iconAlign) {
		case 1:
			// keine linien
			lineTop.setVisibility(View.GONE);
			lineBottom.setVisibility(View.GONE);
			cont.setBackgroundColor(backgroundColor);
			android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cont.setLayoutParams(lp);
			this.setLayoutParams(lp);
			break;

		// Transparent row; only the lines show the colour. Marker 2 shows both lines, markers 1, 3
		// and 4 show only the bottom line, and other markers keep their current visibility.
		default:
			cont.setBackgroundColor(Color.TRANSPARENT);
			switch (markerType) {
			case 1:
				lineTop.setVisibility(View.GONE);
				lineBottom.setVisibility(View.VISIBLE);
				break;
			case 2:
				lineTop.setVisibility(View.VISIBLE);
				lineBottom.setVisibility(View.VISIBLE);
				break;
			case 3:
			case 4:
				lineTop.setVisibility(View.GONE);
				lineBottom.setVisibility(View.VISIBLE);
				break;				
			default:
				break;
			}
			break;
		}
		
		titleText.setText(info);
		titleText.setVisibility(View.VISIBLE);

		// color must not be null, since getColor is called on it to supply the fallback.
		ViewStyleHelper.applyTextStyleWithFallback(titleText, color, color.getColor());
		
		if (bmp != null) {
			// Scaled by 0.75 and shown left of the title text.
			Bitmap dock = BitmapCodec.scaleBy(bmp, 0.75f);
			titleText.setCompoundDrawablesWithIntrinsicBounds(ViewStyleHelper.createBitmapDrawable(dock, true), null, null, null);
		} else {
			// Clears any icon from an earlier bind. A row with no icon and a blank title hides its
			// text entirely.
			titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			if (StringUtil.isBlank(info)) {
				titleText.setVisibility(View.GONE);
			}
		}
	}
	
	public void bindItem(final ProgressDataSource dataSource, int idx) {
		setContent(
				dataSource.getTitle(idx), 
				(Bitmap) dataSource.getIcon(idx),
				dataSource.getTitleColor(idx),
				dataSource.getIconAlign(idx),
				dataSource.getMarkerType(idx),
				dataSource.getBackgroundColor(idx));				
	}
	
	@Override
	public void setPadding(final int left, final int top, final int right, final int bottom) {
		// Padding goes to the title area instead of this view, so callers indent the title while
		// the lines and background still span the full row.
		titleLayout.setPadding(left, top, right, bottom);
	}
}
