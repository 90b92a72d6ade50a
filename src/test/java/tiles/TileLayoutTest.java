package tiles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileLayoutTest {

    /** Row-first placement: two half-width tiles side by side, a row break starts below them. */
    @Test
    public void tilesFillTheTwelveUnitGridInOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        TileLayout layout = new TileLayout(activity, true);
        root.addView(layout);
        View first = new View(activity);
        View second = new View(activity);
        View third = new View(activity);
        layout.addTile(first, (byte) 2, (byte) 2, false, false);
        layout.addTile(second, (byte) 2, (byte) 2, false, false);
        layout.addTile(third, (byte) 0, (byte) 0, false, true);

        layout.arrangeTiles(1200, root);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        // The wrapper of each tile carries its place as (row, column).
        assertEquals(new Point(0, 0), ((View) first.getParent()).getTag(50331648));
        assertEquals(new Point(0, 6), ((View) second.getParent()).getTag(50331648));
        assertEquals(new Point(6, 0), ((View) third.getParent()).getTag(50331648));
    }

    /**
     * Horizontal mode: a column break overflows into a second row grid; a later tile overflowing
     * after a tile with both breaks replays that band in the second grid.
     */
    @Test
    public void anOverflowInALaterRowReplaysTheBandFromItsBreak() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        TileLayout layout = new TileLayout(activity, true);
        root.addView(layout);
        View first = new View(activity);
        View second = new View(activity);
        View third = new View(activity);
        View fourth = new View(activity);
        layout.addTile(first, (byte) 2, (byte) 2, true, false);
        layout.addTile(second, (byte) 4, (byte) 2, true, false);
        layout.addTile(third, (byte) 0, (byte) 0, true, true);
        layout.addTile(fourth, (byte) 2, (byte) 0, false, false);

        layout.arrangeTiles(1200, root);
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        // The second tile starts a new grid; the band of the third tile is placed again at the
        // first free place, and the fourth tile fits below the second.
        assertEquals(new Point(0, 0), ((View) second.getParent()).getTag(50331648));
        assertEquals(new Point(3, 9), ((View) third.getParent()).getTag(50331648));
        assertEquals(new Point(6, 0), ((View) fourth.getParent()).getTag(50331648));
    }
}
