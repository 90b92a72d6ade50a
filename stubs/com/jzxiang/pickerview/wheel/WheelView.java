package com.jzxiang.pickerview.wheel;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the wheel view of the jzxiang pickerview library, which is not served: holds the
 * adapter (its item count) and the cyclic flag that the project's wheel helpers read.
 */
public class WheelView extends LinearLayout {

    /** The wheel's items. */
    public interface ViewAdapter {
        int getItemsCount();
    }

    private ViewAdapter viewAdapter;
    private boolean cyclic;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(ViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }
}
