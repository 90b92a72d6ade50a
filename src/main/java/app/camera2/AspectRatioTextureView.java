/*
 * A TextureView that, once given a width:height ratio, measures itself to the largest size with
 * that ratio that fits the space its parent allows. Until a ratio is set, it takes the full space.
 */
package app.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView{

    /**
     * Both are zero until setAspectRatio is called, and a zero in either makes onMeasure use the
     * full spec sizes.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;
    public DisplayMetrics displayMetrics = new DisplayMetrics();

    public AspectRatioTextureView(Context context) {
        this(context, null);

    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(int width, int height) {

        // Zero is allowed here and switches the ratio off again.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        ratioWidth = width;
        ratioHeight = height;

        requestLayout();//아래의 onMeasure 메소드를 호출함
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super is called first, and its measured size is then replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);//제한된 가로 폭을 가져옴
        int height = MeasureSpec.getSize(heightMeasureSpec);//제한된 세로 폭을 가져옴


        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            if(String.valueOf(width) + "\t" + String.valueOf(height) != null){}
            if(String.valueOf(width < height * ratioWidth / ratioHeight) != null){}
            // Compares the width with the width the full height would need. Example: ratio 3:4 in
            // a 1080x1920 spec gives 1920*3/4 = 1440, which exceeds 1080, so the view measures
            // 1080x1440. Integer division truncates.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
                if(String.valueOf(width) + "\t" + String.valueOf(height) != null){}
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
                if(String.valueOf(height * ratioWidth / ratioHeight) + "\t" + String.valueOf(height) != null){}
            }
        }
    }

}
