package camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.scanner.OverlayManager;
import app.scanner.overlay.ScanResultListener;
import app.scanner.overlay.ScanResultNotifier;
import scanner.DecodeResult;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewDecodeTest {

    @Test
    public void aPreviewFrameShowingACodeReachesTheScanListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);

        final List<String> codes = new ArrayList<String>();
        ScanResultNotifier notifier = new ScanResultNotifier(app);
        notifier.addResultListener(new ScanResultListener() {
            @Override
            public void onScanResults(DecodeResult[] results) {
                codes.add(results[0].getText());
            }
        });
        OverlayManager.addOverlay(notifier);

        CameraPreview preview = new CameraPreview(app);
        preview.surfaceCreated(preview.getHolder());

        Camera camera = CameraManager2.getInstance(app).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // an NV21 frame: the code in the luminance plane, neutral chroma after it
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode("PALLET-0815", BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x < side && y < side && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);

        assertEquals(1, codes.size());
        assertEquals("PALLET-0815", codes.get(0));
    }

    /** With adaptive text on, the hint is drawn white over a dark bottom band of the preview. */
    @Test
    public void theHintTextIsWhiteOverADarkPreview() throws Exception {
        assertEquals(Color.WHITE, hintColourOver((byte) 0));
    }

    /** A bright bottom band (luminance 200 of 255) reads as bright: the hint is drawn black. */
    @Test
    public void theHintTextIsBlackOverABrightPreview() throws Exception {
        assertEquals(Color.BLACK, hintColourOver((byte) 200));
    }

    /** The hint colour the adaptive text picks over an NV21 frame of one luminance and neutral chroma. */
    private static int hintColourOver(byte luminance) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ScanResultNotifier notifier = new ScanResultNotifier(app) {{ adaptiveText = true; }};
        OverlayManager.addOverlay(notifier);
        CameraPreview preview = new CameraPreview(app);
        preview.surfaceCreated(preview.getHolder());
        Camera camera = CameraManager2.getInstance(app).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, luminance);
        shadowOf(camera).invokePreviewCallback(frame);
        Canvas canvas = new Canvas();
        notifier.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).paint.getColor();
    }
}
