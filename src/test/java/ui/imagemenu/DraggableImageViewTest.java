package ui.imagemenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraggableImageViewTest {

    /** An option at 500/250 permille of a 1000x800 image is hit at its centre, pixel 500/200. */
    @Test
    public void optionPositionsAreConvertedOncePerLayout() {
        Bitmap image = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        Bitmap button = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ImageMenuOption option = new ImageMenuOption(button, button, 500, 250, 40, 0, false, "A");
        ArrayList<ImageMenuOption> options = new ArrayList<>();
        options.add(option);

        DraggableImageView view = new DraggableImageView(RuntimeEnvironment.getApplication(), image, options, null, null);
        assertTrue(option.containsPoint(500, 200));

        // The screen lays the same list out again (second view, refresh): still at the same place.
        view.setOptions(options);
        assertTrue(option.containsPoint(500, 200));
        assertFalse(option.containsPoint(800, 200));
    }
}
