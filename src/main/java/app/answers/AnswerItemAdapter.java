/*
 * Adapter over a list of AnswerItem objects whose rows are inflated from one layout. A row that is
 * a TextView shows the label and selected state and carries the item as its tag. With
 * accessibility on, each row gets a description built from the item's key and preset flag. The
 * list is held by reference, so selection flags changed by the owning field show up when rows are
 * next drawn.
 */
package app.answers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import accessibility.AccessibilityHelper;

import java.util.List;

public class AnswerItemAdapter extends ArrayAdapter {
	private Context context;
	private List<AnswerItem> items;
	private int layoutResId;

	public AnswerItemAdapter(Context context, int layoutResourceId, List<AnswerItem> answeritems) {
		super(context, layoutResourceId, 0, answeritems);
		setData(context, layoutResourceId, answeritems);
	}
	
	private void setData(Context context, int layoutResourceId, List<AnswerItem> answeritems) {
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.items = answeritems;
	}

	@Override
	public String getItem(int position) {
		return  items.get(position).getLabel();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflates a row only when no recycled view is passed in; a reused row gets its label,
		// selected state and tag overwritten below.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(layoutResId, parent, false);
	    }
		AnswerItem item = items.get(position);
		if(item != null && convertView instanceof TextView){
			TextView textView = (TextView) convertView;
			textView.setText(item.getLabel());
			textView.setSelected(item.isSelected());
			textView.setTag(item);
		}
		
		if (AccessibilityHelper.isAccessibilityEnabled() && item != null) {
			AccessibilityHelper.setDescription(convertView, true, item.getKey(), item.isPreset(), true);
		}
		return convertView;
	}

}
