/*
 * Keeps a single selection among the SelectionItemView children of a vertical layout. addView
 * registers the container as each such child's change listener and records a child that arrives
 * already selected. When a child reports selection, onItemSelected deselects every other child and
 * notifies the SelectionListener. selectedIndex holds the selected child's view id, with -1
 * meaning none yet.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.radio.SelectionListener;

public class RadioButtonContainer extends LinearLayout implements SelectionItemChangedListener {
	
	/**
	 * The child last marked as first item by initFirstSelection; cleared when that view is
	 * removed.
	 */
	private SelectionItemView selectedItem;
	private int selectedIndex = -1;
	private final SelectionListener selectionListener;
	
	public RadioButtonContainer(Context context, SelectionListener selectionListener) {
		super(context);		
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		setOrientation(VERTICAL);
		setContentDescription("RadioButtonContainer");
		this.selectionListener = selectionListener;
	}

	@Override
	public void onItemSelected(View v, int id, boolean chekced) {
		
		// Selecting the id already recorded does nothing, so the listener is not called twice for
		// it.
		if (id != selectedIndex) {
			selectedIndex = id;
			int childCount = getChildCount();
			
			for (int index = 0; index < childCount; index++) {
				View child = getChildAt(index);
				if (child instanceof SelectionItemView) {
					SelectionItemView selectionItem = (SelectionItemView)child;
					// Children are matched by view id, so ids must be unique among them.
					if (selectionItem.getId() != id) {
						selectionItem.setSelected(false);
					}
				}
			}
			selectionListener.onItemSelected(v, Boolean.TRUE);
		} 
	}
	
	/**
	 * Call after the children are added. It records the first selected child's id, then marks the
	 * first SelectionItemView child as the first item, whether or not that child is selected.
	 */
	public void initFirstSelection() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			if (view instanceof SelectionItemView) {
				if (view.isSelected()) {
					selectedIndex = view.getId();
					break;
				}
			}
		}
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v instanceof SelectionItemView) {
				if (selectedItem != null) {
					selectedItem.setIsFirstSelectionItem(false);
				}
				SelectionItemView item = (SelectionItemView)v;
				item.setIsFirstSelectionItem(true);
				selectedItem = item;				
				break;
			}
		}
	}
	
	@Override
	public void addView(View child) {
		
		// Routes single-argument adds through the indexed overload so those children also get the
		// listener registration.
		addView(child, getChildCount());
	}
	
	public int getSelectedItemIdx() {
		return selectedIndex;		
	}
	
	@Override
	public void removeView(View view) {
		if (view != null) {
			if (view.equals(selectedItem)) {
				selectedItem = null;
			}
		}
		if (view != null) {
			super.removeView(view);	
		}
	}

	@Override
	public void addView(View child, int index) {
		// If several selected children are added, the id of the last one added wins.
		if (child instanceof SelectionItemView) {
			SelectionItemView selectionItem = (SelectionItemView)child;
			selectionItem.setSelectionItemChangedListener(this);
			if (selectionItem.isSelected()) {
				selectedIndex = selectionItem.getId();
			}
		}
		super.addView(child, index);
	}
}
