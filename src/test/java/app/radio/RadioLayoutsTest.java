package app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioLayoutsTest {

    /** A view added with addView(View) sits in one wrapper, as the labels and input boxes of a form row do. */
    @Test
    public void flowLayoutWrapsAnAddedViewOnce() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        layout.addView(label);

        assertSame(label, ((ViewGroup) layout.getChildAt(0)).getChildAt(0));
    }

    /** An exact width is the layout's width, its padding inside it. */
    @Test
    public void flowLayoutTakesAnExactWidthWithItsPadding() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        layout.setPadding(10, 0, 10, 0);
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, layout.getMeasuredWidth());
    }
}
