/*
 * A vertical LinearLayout that fills its parent and carries the content description
 * "CheckBoxContainer"; its addView and removeView overrides only forward to LinearLayout.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class CheckBoxContainer extends LinearLayout {
	
	public CheckBoxContainer(Context context) {
		super(context);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setOrientation(VERTICAL);
		setContentDescription("CheckBoxContainer");
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);	
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);	
	}
}
