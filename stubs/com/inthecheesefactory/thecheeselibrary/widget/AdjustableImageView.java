package com.inthecheesefactory.thecheeselibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the AdjustableImageView library widget: an ImageView that keeps its image's aspect
 * ratio (adjustViewBounds) when it is scaled up as well as down.
 */
public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context) {
        this(context, null);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
    }
}
