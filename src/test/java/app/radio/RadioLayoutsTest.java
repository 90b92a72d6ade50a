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
}
