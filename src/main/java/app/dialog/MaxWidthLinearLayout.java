/*
 * A LinearLayout that never measures wider than a fixed maximum; a maxWidth of zero or less means
 * no limit.
 */
package app.dialog;

import android.content.Context;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {

    private final int maxWidth;

    public MaxWidthLinearLayout(Context context, int maxWidth) {
        super(context);
        this.maxWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // For example, maxWidth 300 with a 500px spec narrows the spec to 300 and keeps its mode;
        // a 250px spec is left unchanged.
        if (maxWidth > 0 && maxWidth < parentWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
