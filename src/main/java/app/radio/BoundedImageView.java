/*
 * Keeps an ImageView's measured size within getMaxWidth() and getMaxHeight() by shrinking the
 * incoming measure specs before the normal ImageView measurement runs.
 */
package app.radio;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view whose measured size is limited to its max width and max height<br>
 */
public class BoundedImageView extends ImageView {

    public BoundedImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxWidth = getMaxWidth();

        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int maxHeight = getMaxHeight();

        // Only the size is replaced and the mode is kept. Example: a width spec of 800 AT_MOST
        // with a max width of 500 becomes 500 AT_MOST. A spec already within the maximum passes
        // through unchanged.
        if (specWidth > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        if (specHeight > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
