/*
 * Base for scrollable vertical lists: subclasses turn each ListItemData into a row in bindItem,
 * pass it to addRow, and receive clicks in onItemClick. Both public constructors chain to a
 * private one that builds the single vertical content layout. They then set the icon size, icon
 * padding and separator color that addRow uses for each row's background drawable and divider.
 * setItems binds items in list order and appends them, so clearItems comes first when the list is
 * replaced.
 */
package app.list;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.core2.ViewUtils;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ListViewContainer extends ScrollView implements View.OnClickListener {
	
	/**
	 * True after the Canvas2 constructor and false after the int constructor; passed on to each
	 * row's background drawable.
	 */
	protected boolean hasCustomWidth;
	protected int iconSize, iconPadding, separatorColor;
	protected Color2 primaryStyle , secondaryStyle;

    /**
     * Set by subclasses; when not null, its left and right spacing is mirrored onto each divider.
     */
    protected Border margins;

    protected final LayoutInflater inflater;
	protected ItemClickListener clickListener;
	protected LinearLayout contentLayout;
	    
    public ListViewContainer(Context context,Canvas2 canvasStyle, Color2 primaryStyle, Color2 secondaryStyle,
                             ItemClickListener clickListener) {
        this(context, clickListener);
        
        // The style-object constructor reads the three row values from canvasStyle instead of
        // taking them as arguments.
        hasCustomWidth = true;
    	iconSize = canvasStyle.getCardColorPair().average();
        iconPadding = canvasStyle.getAccentColor();
        separatorColor = canvasStyle.getDividerColor();
        
		this.primaryStyle = primaryStyle;
		this.secondaryStyle = secondaryStyle;

        // FOCUS_AFTER_DESCENDANTS lets the ScrollView take focus only when no row wants it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }
    
    public abstract void bindItem(ListItemData listItemData);
    public abstract void onItemClick(View v);
    
    public ListViewContainer(Context context, int iconSize, Color2 primaryStyle, Color2 secondaryStyle,
             int iconPadding, int separatorColor,
             ItemClickListener clickListener) {
    	
    	this(context, clickListener);
    	hasCustomWidth = false;
    	this.iconSize = iconSize;
    	this.iconPadding = iconPadding;
    	this.separatorColor = separatorColor;
        this.primaryStyle = primaryStyle;
        this.secondaryStyle = secondaryStyle;
    }
    
    private ListViewContainer(Context context, ItemClickListener clickListener) {
        super(context);
        
        this.clickListener = clickListener;
        contentLayout = new LinearLayout(context);
    	contentLayout.setContentDescription("ListViewContent");
    	contentLayout.setFocusable(false);
    	contentLayout.setFocusableInTouchMode(false);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        setSmoothScrollingEnabled(false);
        
        addView(contentLayout);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Each call adds two children to the content layout: the row, then a divider below it.
     */
    public void addRow(View listItem, View listItemContent) {
    	
    	ViewUtils.setBackgroundDrawable(listItemContent, ViewFactory.createColorStateDrawable(iconSize, iconPadding, hasCustomWidth));
    	contentLayout.addView(listItem);
        // Space and D-pad center are consumed on every key action but trigger KeyboardHelper's
        // delayed click only on ACTION_DOWN; other keys return false.
        listItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            KeyboardHelper.performClickDelayed(view);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        //add divider
    	LinearLayout divider = new LinearLayout(this.getContext());
    	// The divider spans the full width at height UiDimens.minLineWidth and is narrowed by the
    	// left and right spacing of margins when that is set.
    	divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,UiDimens.minLineWidth));
        divider.setBackgroundColor(separatorColor);
        if (margins != null) {
	        //mirror margin settings on divider
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();

            layoutParams.leftMargin = ViewStyleHelper.getSpacingPx(margins.getLeft());
            layoutParams.rightMargin = ViewStyleHelper.getSpacingPx(margins.getRight());
		}
        contentLayout.addView(divider);

    }
    
    /**
     * Calls bindItem once per item in list order, keeping any rows already present.
     */
    public void setItems(ArrayList<ListItemData> listItemData) {    	
    	Iterator<ListItemData> iterator = listItemData.iterator();
    	while (iterator.hasNext()) {
			ListItemData listItem =  iterator.next();
			bindItem(listItem);
		}
	}
    
    /**
     * Removes all rows and dividers without a layout request.
     */
    public void clearItems() {
    	contentLayout.removeAllViewsInLayout();
	}

	@Override
	public void onClick(View v) {
		new StringBuilder().append("onClick view=").append(v);
		// Null views are ignored, and all others go to the subclass's onItemClick.
		if (v != null) {
			onItemClick(v);
		}
	}
}
