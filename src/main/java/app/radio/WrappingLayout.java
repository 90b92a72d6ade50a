/*
 * Makes a LinearLayout treat the height it first receives as a ceiling and shrink to its content
 * when the content is shorter. wrapViewIfNecessary waits for the first global layout, records that
 * height and calls applyWrap, which picks a fixed or a wrap_content height. Each such change
 * cancels one draw pass through a pre-draw listener. Only after that pass does layoutReady become
 * true, so later size changes run applyWrap again before the next draw.
 */
package app.radio;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.core2.ViewUtils;

/**
 * LinearLayout that, once laid out, switches to a wrap_content height when its
 * content fits into the height it had at the first layout pass.
 * {@code wrapViewIfNecessary()} sets its member variables within the
 * OnGlobalLayoutListener.
 */
public class WrappingLayout extends LinearLayout {
    private boolean wrapEnabled = false;
    private boolean layoutReady = false;
    private int maxHeight;
    private int layoutHeight = 0;

    public WrappingLayout(Context context) {
        super(context);
    }

    private void applyWrap() {
        // Cleared first so the size change caused by the new layout params does not queue another
        // applyWrap from onSizeChanged.
        layoutReady = false;
        // Measures the full content height at the current width with no height limit. For example,
        // a first height of 600 with content of 400 gives wrap_content, while content of 800 keeps
        // a fixed 600.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (getMeasuredHeight() > maxHeight) { // applying WrapContent would exceed check max.height
            ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight);
            setLayoutParams(lp);
            registerPreDrawListener();
            Log.i("movii", "- not  WRAPPED");
        } else {
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            registerPreDrawListener();
            Log.i("movii", "+ WRAPPED");
        }
    }

    private void registerPreDrawListener() {
        if (getViewTreeObserver().isAlive())
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        // layoutReady is set only when the listener could be removed; otherwise
                        // onSizeChanged stays inactive.
                        layoutReady = true;
                    }
                    // cancel this drawing pass
                    return false;
                }
            });
    }

    public void wrapViewIfNecessary(boolean wrapEnabled) {
        Log.i("movii", "wrapViewIfNecessary");
        // Stored so that onSizeChanged re-checks only when wrapping was asked for.
        this.wrapEnabled = wrapEnabled;
        if (wrapEnabled && (getViewTreeObserver().isAlive())) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Log.i("movii", "isAlive = " + getViewTreeObserver().isAlive());
                    if (getViewTreeObserver().isAlive()) {
                        // remove global layout listener on first time around
                        ViewUtils.removeOnGlobalLayoutListener(getViewTreeObserver(), this);

                        // set member variables once
                        maxHeight = getHeight(); // save unchanged height for checks
                        layoutHeight = getHeight(); 
                        Log.i("movii", "wrapViewIfNecessary() -> onPreDraw(), layoutHeight = " + layoutHeight);

                        // Both heights come from the same first layout, so a later applyWrap
                        // compares against and falls back to that original height.
                        applyWrap();
                    }
                }
            });
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The check waits for the next pre-draw so applyWrap measures with the new size in place.
        if (layoutReady && wrapEnabled && (getViewTreeObserver().isAlive())) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        applyWrap();
                    }
                    // cancel this drawing pass
                    return false;
                }
            });
        }
    }

}
