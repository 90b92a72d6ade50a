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

    /** The last group of a 200 px column holds 300 px of content: it keeps its height and does not grow. */
    @Test
    public void wrappingLayoutKeepsItsHeightForTallerContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200));
        WrappingLayout group = new WrappingLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(group);
        group.wrapViewIfNecessary(true);
        group.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(200, group.getLayoutParams().height);
    }
}
