package wheel;

import android.view.View;
import android.widget.LinearLayout;

import com.jzxiang.pickerview.wheel.WheelView;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps views removed from a wheel's layout for reuse: real items in one pool, and empty slots of
 * non-cyclic wheels in another.
 */
public class WheelRecycler {
	private WheelView wheelView;
	private List<View> itemViews;
	private List<View> emptyViews;

	public WheelRecycler(WheelView wheelView) {
		this.wheelView = wheelView;
	}

	// Adds view to list
	private List<View> addToList(View view, List<View> list) {
		if (list == null) {
			list = new LinkedList<View>();
		}
		list.add(view);
		return list;
	}

	// Removes and returns the first view of the list
	private View pollFirstView(List<View> list) {
		if(list != null &&   list.size() > 0) {
			View view = list.get(0);
			list.remove(0);
			return view;
		}
		return null;
	}

	// Recycle the view, checking if it's empty or not
	private void recycleView(View view, int itemIndex, int extra) {
		int count = wheelView.getViewAdapter().getItemsCount();
		// Out-of-range indexes are empty slots unless the wheel is cyclic.
		if ((itemIndex < 0 || itemIndex >= count) && !wheelView.isCyclic()) {
			emptyViews = addToList(view, emptyViews);
		} else {
			while (itemIndex < 0) {
				itemIndex = count + itemIndex;
			}
			itemIndex %= count;
			itemViews = addToList(view, itemViews);
		}
	}
	
	/**
	 * Clears all views
	 */
	public void clearViews() {
		if(itemViews != null){
			itemViews.clear();
		}
		if(emptyViews != null){
			emptyViews.clear();
		}
	}
	
	/**
	 * Returns first empty item view
	 * @return the view or null
	 */
	public View getEmptyItem(){
		return pollFirstView(emptyViews);
	}
	
	public View getCachedItem(){
		return pollFirstView(itemViews);
	}
	
	public int recycleItems(LinearLayout layout, int firstItemIndex, ItemVisibilityFilter filter, int extra) {
		int index = firstItemIndex;
		// No increment here: removing child i moves the next child into slot i, so i only advances
		// past kept views.
		for (int i = 0; i < layout.getChildCount();) {
			if (!filter.contains(index)) {
				recycleView(layout.getChildAt(i), index, extra);
				layout.removeViewAt(i);
				// Only removals at the front move the first index; e.g. dropping two leading
				// children from first index 3 returns 5.
				if (i == 0) { // first item
					firstItemIndex++;
				}
			} else {
				i++; // go to next item
			}
			index++;
		}
		return firstItemIndex;
	}
	
}
