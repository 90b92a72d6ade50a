package ui.imagemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.run.AppSession;
import app.tablescreen.ImageMenuScreenView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.SyncServer;

/** An image-spots question (type 7) shows its answers as spots on the image; a tap on a spot answers with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMenuScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        SyncServer.stop();
    }

    private static ImageMenuView find(View view) {
        if (view instanceof ImageMenuView) {
            return (ImageMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageMenuView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lifts a finger where the view shows the given permille of the image (the view may scale it). */
    private static void tap(ImageMenuView image, int permilleX, int permilleY) {
        float[] point = {image.getDrawable().getIntrinsicWidth() * permilleX / 1000f, image.getDrawable().getIntrinsicHeight() * permilleY / 1000f};
        image.getImageMatrix().mapPoints(point);
        float x = point[0], y = point[1];
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapOnASpotAnswersWithIt() throws Exception {
        File data = tmp.newFolder("sync");
        // spots are answers of attribute type 68; the text's first two parts are the position, in permille of the image
        AppSession.writeSynevel(data, 200, "name=Spots\nquestions=1,2,3\n"
                + "q1.type=7\nq1.title=Spots\nq1.text=Pick a spot\nq1.answers=1,2\n"
                + "q1.a1.text=250\u00a4500\nq1.a1.type=68\nq1.a1.next=2\nq1.a2.text=750\u00a4500\nq1.a2.type=68\nq1.a2.next=3\n"
                + "q2.type=3\nq2.title=Left\nq2.text=Left spot\nq2.answers=1\nq2.a1.text=Note\nq2.a1.next=-1\n"
                + "q3.type=3\nq3.title=Right\nq3.text=Right spot\nq3.answers=1\nq3.a1.text=Note\nq3.a1.next=-1\n");
        Files.copy(new File("stubs/sample-sync/users").toPath(), new File(data, "users").toPath());
        Files.copy(new File("stubs/sample-sync/users/jdoe.properties").toPath(), new File(data, "users/jdoe.properties").toPath());
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        session.tap("Spots");
        session.waitForSync();

        ImageMenuView image = find(session.activity().getWindow().getDecorView());
        assertTrue(session.texts().toString(), image != null && image.isShown());
        // the screen's refresh redraws the spots where the first layout put them
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int x = shown.getWidth() * 3 / 4, y = shown.getHeight() / 2;
        int spot = shown.getPixel(x, y);
        View screen = image;
        while (!(screen instanceof ImageMenuScreenView)) {
            screen = (View) screen.getParent();
        }
        ((ImageMenuScreenView) screen).reloadContent();
        shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(spot, shown.getPixel(x, y));

        tap(image, 750, 500);
        session.tap("[FB_RB]");
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Right spot"));
    }
}
