/*
 * A HorizontalScrollView whose touch interception simply defers to the platform; CalendarView
 * nests it inside the vertical scroller so the day view can pan sideways.
 */
package calendar2;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScrollContainer extends HorizontalScrollView {

    public HorizontalScrollContainer(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
