/*
 * A ScrollView whose focus request toward its children reports success without passing focus to
 * any child.
 */
package com.zenlaro.client.android.ui.commons;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NonFocusingScrollView extends ScrollView {

    public NonFocusingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonFocusingScrollView(Context context) {
        super(context);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning true without calling super tells the framework a descendant took focus,
        // although none was asked to.
        return true;
    }
}
