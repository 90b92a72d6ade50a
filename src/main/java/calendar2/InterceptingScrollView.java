/*
 * A vertical ScrollView that lets a TouchInterceptor decide interception of ACTION_UP and keeps
 * the platform's handling for every other action.
 */
package calendar2;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class InterceptingScrollView extends ScrollView {
    private TouchInterceptor listener;

    public InterceptingScrollView(Context context) {
        super(context);
    }

    public void setInterceptor(TouchInterceptor touchInterceptor) {
        this.listener = touchInterceptor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Action 1 is ACTION_UP; its result comes from the interceptor, so setInterceptor must be
        // called before the first touch ends.
        if (ev.getAction() != 1) {
            return super.onInterceptTouchEvent(ev);
        }
        return this.listener.handleTouch(ev);
    }


    public interface TouchInterceptor {
        boolean handleTouch(MotionEvent motionEvent);
    }
}
