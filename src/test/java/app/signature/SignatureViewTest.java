package app.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model2.Color2;
import app.run.LauncherHost;

@RunWith(RobolectricTestRunner.class)
public class SignatureViewTest {

    private final int[] strokes = new int[1];

    /** The launcher's onCreate makes the client proxy, whose display metrics size the pad's pen. */
    @Before
    public void createLauncher() throws Exception {
        LauncherHost.create();
    }

    private SignatureView pad() {
        Application app = RuntimeEnvironment.getApplication();
        SignatureView pad = new SignatureView(app, null, new String[] {"Please sign"}, app.getResources().getDisplayMetrics(),
                null, () -> strokes[0]++, 1, Color.GRAY, new Color2((byte) 0, (byte) 1, Color.BLACK), Color.BLUE);
        pad.layout(0, 0, 400, 200);
        return pad;
    }

    private static void touch(SignatureView pad, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        pad.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void strokesGiveAPngAndTheSignedArea() {
        SignatureView pad = pad();
        touch(pad, MotionEvent.ACTION_DOWN, 50, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 100, 60);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 140);
        touch(pad, MotionEvent.ACTION_UP, 200, 100);

        assertEquals(1, strokes[0]);
        assertFalse(pad.isSignatureEmpty());
        // bounds 50..150 x 60..140 of a 400 x 200 pad
        assertEquals(10f, pad.getSignatureDrawingAreaRatio(), 0.001f);
        byte[] png = pad.getSignatureImageAsPNG();
        assertNotNull(png);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
    }

    @Test
    public void pointsOutsideThePadCountAtItsEdgeOnBothAxes() {
        SignatureView pad = pad();
        touch(pad, MotionEvent.ACTION_DOWN, -20, -20);
        touch(pad, MotionEvent.ACTION_MOVE, 100, 100);
        touch(pad, MotionEvent.ACTION_UP, 100, 100);
        // bounds 0..100 x 0..100
        assertEquals(12.5f, pad.getSignatureDrawingAreaRatio(), 0.001f);
    }
}
