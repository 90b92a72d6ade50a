package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.scanning.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import app.camera2.CameraController;
import app.run.LauncherHost;

@RunWith(RobolectricTestRunner.class)
public class SearchScanTest {

    @Test
    public void aCodeInTheScannersCameraFrameFillsTheSearchField() throws Exception {
        ZenlaroClientMain43 launcher = LauncherHost.create();
        SearchEditText field = new SearchEditText(launcher);
        field.openScanner();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();

        // a preview frame's luminance plane showing a QR code, as the camera's preview reader hands it on
        int width = 320, height = 240;
        BitMatrix code = new QRCodeWriter().encode("PALLET-0815", BarcodeFormat.QR_CODE, height, height);
        byte[] frame = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x < height && code.get(x, y) ? 0 : 255);
            }
        }
        Method processFrame = CameraController.class.getDeclaredMethod("processFrame", byte[].class, int.class, int.class, int.class);
        processFrame.setAccessible(true);
        processFrame.invoke(CameraController.getInstance(scan), frame, width, height, width);
        ShadowLooper.idleMainLooper();

        assertEquals("PALLET-0815", field.getText().toString());
        assertTrue(scan.isFinishing());
    }
}
