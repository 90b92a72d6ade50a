package app.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.mel.MainMenuRunner;
import app.run.AppSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeImageRendererTest {

    private static String decode(byte[] png) throws Exception {
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void scriptBarcodesRenderAsPngsThatDecodeToTheirData() throws Exception {
        BarcodeImageRenderer renderer = new BarcodeImageRenderer(null, RuntimeEnvironment.getApplication());
        assertEquals("ORDER-4711", decode(renderer.fetchTile("qr", "image/png", "ORDER-4711", 0, 0, "")));
        assertEquals("40170725", decode(renderer.fetchTile("code128", "image/png", "40170725", 0.5, 20, "human-readable=false")));
    }

    @Test
    public void unknownBarcodeTypeGivesNoImage() {
        BarcodeImageRenderer renderer = new BarcodeImageRenderer(null, RuntimeEnvironment.getApplication());
        assertEquals(0, renderer.fetchTile("no-such-code", "image/png", "x", 0, 0, "").length);
    }
    /** A script draws a barcode page (function -95: data, type, image type, module width, height, options). */
    @Test
    public void aScriptDrawsABarcodePage() throws Exception {
        try {
            AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
            session.back();
            session.waitForSync();
            ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
            MainMenuRunner runner = new MainMenuRunner(factory, new DataAccessManager(factory, 100, 0, 0, new byte[0][]));
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            script.write(new byte[] {(byte) 0xa1, 0x7f});
            for (String text : new String[] {"ORDER-4711", "qr", "image/png"}) {
                script.write(8);
                script.write(text.length());
                script.write(text.getBytes(StandardCharsets.UTF_8));
            }
            script.write(new byte[] {6, 0, 6, 0, 8, 0});
            assertEquals("ORDER-4711", decode(runner.evalToBytes(script.toByteArray())));
        } finally {
            SyncServer.stop();
        }
    }
}
