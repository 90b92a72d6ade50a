package app.customization;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.core2.ZenlaroClientProxy;
import app.run.AppSession;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.SyncServer;

/** A custom icon sent under a customizing id (as a script sends it) replaces the icon the screens look up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomIconsTest {

    @After
    public void stop() {
        SyncServer.stop();
    }

    @Test
    public void aCustomIconReplacesTheBackIcon() throws Exception {
        AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        CustomizationManager customizing = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate()
                .getManagerFactory().getCustomizationManager();
        Bitmap red = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);

        customizing.setProperty((short) 13, null, png.toByteArray());

        Bitmap back = (Bitmap) customizing.getUpdater().getBackIcon(false);
        assertEquals(Color.RED, back.getPixel(back.getWidth() / 2, back.getHeight() / 2));
    }
}
