package app.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
}
