/*
 * Fills a ListViewContainer with rows inflated from a layout resource the caller gives. Each row
 * shows an optional icon, a styled label, an optional subtitle and an optional count, and row
 * clicks go to the ItemClickListener. bindItem builds one row per ListItemData and hands it to
 * addRow, which adds the background drawable, a divider and key handling. bindItem reads margin
 * and padding styles set by setMarginAndPadding, so that call has to come before the items are set
 * for them to apply.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;
import app.layout.Lookup;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;

public class IconTextListView extends ListViewContainer {
	
	/**
	 * headerStyle and footerStyle go onto the content layout, and rightMarginStyle becomes each
	 * row's padding.
	 */
	private Border headerStyle, footerStyle, rightMarginStyle;
    private final Color2 countStyle;
    /**
     * Layout inflated for every row; it may omit the icon, subtitle or count views, and bindItem
     * skips any that are missing.
     */
    private final int layoutRes;
 
	public IconTextListView(Context context, Canvas2 canvasStyle,
			Color2 primaryStyle, Color2 secondaryStyle, Color2 countStyle,
			ItemClickListener clickListener, int listItemLayout) {
		super(context, canvasStyle, primaryStyle, secondaryStyle, clickListener);
		this.countStyle = countStyle;
		layoutRes = listItemLayout;
        setContentDescription("IconTextListViewContainer");
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setAccessible(this, true, false);
        }
	}

	public IconTextListView(Context context, int iconSize, Color2 primaryStyle,
			Color2 secondaryStyle, Color2 countStyle, int iconPadding, 
			int separatorColor, ItemClickListener clickListener, int listItemLayout) {
		super(context, iconSize, primaryStyle, secondaryStyle, iconPadding, separatorColor, clickListener);
		this.countStyle = countStyle;
		layoutRes = listItemLayout;
        setContentDescription("IconTextListViewContainer");
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setAccessible(this, true, false);
        }
	}
	
	@Override
	public void bindItem(ListItemData listItemData) {
		LinearLayout listItem = (LinearLayout)inflater.inflate(layoutRes, null);
		
		listItem.setMinimumHeight(UiDimens.iconSizeMedium);
	    listItem.setContentDescription("ListItem");
	   
	    LinearLayout llTextIcon = (LinearLayout)listItem.findViewById(R.id.ListViewItemMainLayout);
	    	    
	    llTextIcon.setBackgroundColor(Color.BLUE);
	    
	    ImageView imageView = (ImageView)listItem.findViewById(R.id.ListViewItemIcon);
	    if (imageView != null) {
	    	if (listItemData.getIcon() != null) {
	    		imageView.setImageBitmap(listItemData.getIcon());
	    	}
	    }
	    TextView mainTextView = (TextView)listItem.findViewById(R.id.ListViewItemText);
	    if (mainTextView != null) {
	    	ViewStyleHelper.applyTextStyleDefault(mainTextView, primaryStyle);
	    	mainTextView.setText(listItemData.getLabel());
	    }
	    TextView subTextView = (TextView)listItem.findViewById(R.id.ListViewItemSubText);
	    if (subTextView != null) {
	    	
	    	// A blank subtitle, or no secondary style, removes the subtitle view from its parent
	    	// so it takes up no space.
	    	if (StringUtil.isBlank(listItemData.getSubtitle()) || secondaryStyle == null) {
	    		//hide empty text
	    		ViewGroup parent = (ViewGroup)subTextView.getParent();
	    		parent.removeView(subTextView);
	    		
	    	} else {
	    		ViewStyleHelper.applyTextStyleDefault(subTextView,  secondaryStyle);
	    		subTextView.setText(listItemData.getSubtitle());
	    	}
	    }
	    TextView countTextView = (TextView)listItem.findViewById(R.id.ListViewItemTextCount);
	    if (countTextView != null) {
	    	// A non-blank count is shown with a trailing " > ", so "5" becomes "5 > "; otherwise
	    	// the view keeps the text from its layout.
	    	if (!StringUtil.isBlank(listItemData.getCount())) {
		    	String counter = listItemData.getCount();
		    	ViewStyleHelper.applyTextStyleDefault(countTextView, countStyle);
		    	countTextView.setText(counter + " > ");
			} 
	    }
	    // The row's id and tag are the values that onItemClick and the focus listener pass to the
	    // ItemClickListener.
	    listItem.setId(listItemData.getId());
	    listItem.setTag(listItemData.getTag());
	    listItem.setOnClickListener(this);
	    // On Jelly Bean and later, rows are focusable even in touch mode, and an item marked
	    // selected takes focus when it is bound.
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            listItem.setFocusable(true);
            listItem.setFocusableInTouchMode(true);
            if(listItemData.isSelected()){
                listItem.requestFocus();
                listItem.setSelected(true);
            }
            listItem.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // In touch mode, gaining focus plays the click sound and reports the row to
                    // the listener at once. With a keyboard or D-pad, focus only marks the row
                    // selected, and losing focus clears that.
                    if(hasFocus){
                        if (v.isInTouchMode()) {
                            playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            clickListener.onListItemClick(v.getId(), v.getTag());
                        } else {
                            listItem.setSelected(true);
                        }
                    } else {
                        listItem.setSelected(false);
                    }
                }
            });
        }

		// margins and rightMarginStyle are read here, so rows bound before setMarginAndPadding get
		// neither.
		if (this.margins != null) {
			ViewStyleHelper.applyMarginsToViews(this.margins, llTextIcon);
		}
        if (rightMarginStyle != null) {
            ViewStyleHelper.applyPaddingToViews(rightMarginStyle, llTextIcon);
        }
		super.addRow(listItem, llTextIcon);
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(listItem, true, listItemData.getKey(), StringUtil.equalsNullSafe(listItemData.getTitle(), listItemData.getKey()));
        }
	}

	@Override
	public void onItemClick(View v) {
		playSoundEffect(android.view.SoundEffectConstants.CLICK);
		clickListener.onListItemClick(v.getId(), v.getTag());
	}
	
	/**
	 * Applies the header borders to the content layout now and keeps item index 0's margin and
	 * padding for rows bound later.
	 */
	public void setMarginAndPadding(Lookup lookup) {
    	headerStyle = lookup.getLeftHeader();
    	footerStyle = lookup.getRightHeader();
    	
    	ViewStyleHelper.applyMarginsToViews(headerStyle, contentLayout);
    	ViewStyleHelper.applyPaddingToViews(footerStyle, contentLayout);
    	this.margins = lookup.getItemMargin(0);
        rightMarginStyle = lookup.getItemPadding(0);
    }
}
