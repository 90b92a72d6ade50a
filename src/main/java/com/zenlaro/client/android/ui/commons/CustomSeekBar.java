/*
 * A SeekBar that keeps the last drawable passed to setThumb so getSeekBarThumb can return it. The
 * field stays null until setThumb has run.
 */
package com.zenlaro.client.android.ui.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

    Drawable thumb;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return thumb;
    }

    /**
     * Sets the thumb and keeps a reference to it for getSeekBarThumb()
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
