/*
 * A TextureView that sizes itself during measure to a requested width:height ratio fitted inside
 * the space its parent offers, optionally deriving the other side from 1.33 and capping the
 * height. setAspectRatio stores the ratio, the four-thirds flag and the crop height, then posts a
 * layout request so onMeasure runs again with them. onMeasure picks the limiting side, and
 * finishMeasure applies the crop before committing the size. While either ratio value is zero the
 * view takes the full size offered.
 */
package camera3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;
    private int cropHeight = 0;
    private int screenHeight;
    private boolean applyFourThirds;

    private int measuredHeight;
    private int measuredWidth;

    public AspectRatioTextureView(Context context) {
        this(context, null);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        measuredHeight = 0;
        measuredWidth = 0;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    private void finishMeasure() {
        cropToAspect();

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Skipped when four-thirds sizing is on; the width keeps only a rough proportion because the
     * factor is truncated.
     */
    private void cropToAspect() {
        // limit the height to cropHeight (when one is set), shrinking the width by the same integer
        // factor
        if (cropHeight > 0 && measuredHeight > cropHeight && !applyFourThirds) {
            // Example: height 1920 and crop 800 give a factor of 2, so a width of 1080 becomes 540
            // and the height becomes 800.
            int diff = measuredHeight / cropHeight;
            measuredWidth /= diff;
            measuredHeight = cropHeight;
        }
    }

    public void setAspectRatio(int width, int height, boolean fourThirds, int cropEndY) {
        // Negative values are ignored, while zero is stored and turns ratio fitting off in
        // onMeasure.
        if (width < 0 || height < 0) {
            return;
        }
        ratioWidth = width;
        ratioHeight = height;
        applyFourThirds = fourThirds;
        cropHeight = cropEndY;

        // force a layout pass, posted so it runs later on the view's thread
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            measuredWidth = widthMeasureSpec;
            measuredHeight = heightMeasureSpec;
            // Width is the limit when the offered height would need a wider view. Example:
            // 1080x1920 with ratio 3:4 needs 1440 wide, so the height becomes 1080*4/3 = 1440 and
            // the width stays 1080.
            if (width < height * ratioWidth / ratioHeight) {
                measuredHeight = width * ratioHeight / ratioWidth;
                if (applyFourThirds) {
                    measuredWidth = (int) (measuredHeight / 1.33);
                } else {
                    measuredWidth = width;
                }

                finishMeasure();
            } else {
                // Otherwise height is the limit and the width is derived from it.
                measuredWidth = height * ratioWidth / ratioHeight;
                if (applyFourThirds) {
                    measuredHeight = (int) (measuredWidth / 1.33);
                } else {
                    measuredHeight = height;
                }

                finishMeasure();
            }
        }
    }
}
