/*
 * Process-wide facade that joins a DecodeManager decoder, the app's CameraManager2 and a
 * ScanResultNotifier overlay behind one lazily created instance. Decoder settings go through
 * setProperty, which turns a missing decoder or an exception into -1. Camera calls are skipped
 * when no camera is held, and overlay calls need the overlay to have been created. Most public
 * methods wrap their work in a catch that logs and returns null, false or -1 instead of throwing.
 */
package scanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.camera.HSMCameraPreview;

import app.camera.CameraManager2;
import app.camera2.CameraController;
import app.log.DebugLog;
import app.scanner.OverlayBase;
import app.scanner.OverlayManager;
import app.scanner.overlay.ScanResultNotifier;

import java.util.HashMap;
import java.util.Map;

public class ScannerManager
{
    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static ScannerManager instance = null;
    private CameraManager2 camera = null;
    private CameraController scanSettings = null;
    private DecodeManager decoder = null;
    private Long counter = 0L;
    private Intent previewIntent = null;
    private ScanResultNotifier overlay = null;
    private Context context;

    private ScannerManager(Context ctx) {
        DebugLog.trace();

        try {
            this.context = ctx;

            this.previewIntent = new Intent(ctx, HSMCameraPreview.class);
            this.camera = CameraManager2.getInstance(ctx);

            // Obtain the decoder instance
            this.decoder = DecodeManager.getInstance(ctx.getApplicationContext());
            // When the decoder is null, the constructor shows a Toast and returns before the
            // overlay is built, leaving both null. The instance is still cached, so later decoder
            // calls are skipped or fail inside their catch blocks, and overlay calls throw and are
            // only logged.
            if (this.decoder == null) {
                Toast.makeText(ctx.getApplicationContext(), "This app is no longer valid, please contact a representative.", Toast.LENGTH_LONG).show();
                return;
            }

            if (this.overlay == null) {
                this.overlay = new ScanResultNotifier(ctx.getApplicationContext());
            }
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Only the context of the first call is used; later calls return the cached instance whatever
     * context they pass.
     */
    public static ScannerManager getInstance(Context ctx) {
        if (ScannerManager.instance == null) {
            ScannerManager.instance = new ScannerManager(ctx);
        }

        return ScannerManager.instance;
    }

    public void disableSymbologies(int[] symbologyIds) {
        try {
            DebugLog.trace();

            Map<String, String> props = new HashMap<>();

            for (int c : symbologyIds) {
                props.put("Id", String.valueOf(c));
            }

            for (int c = 0; c < symbologyIds.length; c++) {
                // Ids 1..30 are handled through a single shared property
                if (symbologyIds[c] >= 1 && symbologyIds[c] <= 30) {
                    // Any id in 1..30 writes 0 to the same property, so the result is the same
                    // whichever of those ids was passed.
                    this.decoder.SetProperty(0x1A110001, 0);
                }
                else {
                    this.decoder.SetProperty(symbologyIds[c], 0);
                }
            }
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setAutoTorch(boolean val) {
        try {
            DebugLog.trace();

            this.overlay.setAutoTorch(val);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setScanEnabled(boolean val) {
        try {
            DebugLog.trace();

            if (this.decoder != null) {
                this.decoder.enableDecoding(val);
            }
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setAimEnabled(boolean val) {
        try {
            DebugLog.trace();

            this.overlay.setAimerVisible(val);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public boolean enableSymbologies(int[] symbologyIds) {
        try {
            DebugLog.trace();

            Map<String, String> props = new HashMap<>();

            for (int c : symbologyIds) {
                props.put("SymbologyId", String.valueOf(c));
            }

            boolean result = true;

            for (int c = 0; c < symbologyIds.length; c++) {
                boolean ok = false;
                // This is the value written for ids outside 1..30 that have no case below, such as
                // 0x1A028001 (127) or 0x1A02A001 (15).
                int code = 1;

                // Ids 1..30 are handled through a single shared property
                if (symbologyIds[c] >= 1 && symbologyIds[c] <= 30) {
                    // Here the id itself is the value, written in array order: ids {3, 7} write 3
                    // and then 7 to the same property.
                    ok = (this.decoder.SetProperty(0x1A110001, symbologyIds[c]) == 1);
                }
                else {
                    switch (symbologyIds[c]) {
                        case 0x1A028001:
                            code = 127;
                            break;
                        case 0x1A027001:
                        case 0x1A029001:
                            code = 3;
                            break;
                        case 0x1A02A001:
                            code = 15;
                            break;
                    }

                    ok = (this.decoder.SetProperty(symbologyIds[c], code) == 1);
                }

                // The &= operator does not short-circuit, so a failure for one id still lets the
                // remaining ids be applied. The result is true only when every SetProperty
                // returned 1, and it is true for an empty array.
                result &= ok;
            }

            return result;
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
            return false;
        }
    }

    public Camera getCamera() {
        DebugLog.trace();

        try {
            if (this.camera == null) {
                return null;
            }

            // prepare runs before getCamera on every call. Null is returned when no camera manager
            // is held or when either call throws.
            this.camera.prepare();

            return this.camera.getCamera();
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }

        return null;
    }

    /**
     * Returns a new Size2 built from the camera's values, so callers can change it without
     * touching the camera's own object. This method has no catch, so exceptions reach the caller.
     */
    public Size2 getPreviewSize() {
        if (this.camera == null) {
            return null;
        }

        Size2 size = this.camera.getPreviewSize();

        return new Size2(size.width, size.height);
    }

    public Bitmap getCroppedImage(Quadrilateral region) {
        try {
            DebugLog.trace();

            Bitmap bmp = null;
            // The camera reference is refreshed from CameraManager2 on each call, replacing
            // whatever the constructor stored.
            this.camera = CameraManager2.getInstance(this.context);
            byte[] image = null;

            if (this.camera != null) {
                image = this.camera.getPreviewFrame();

                if (image != null) {
                    // The crop is JPEG-encoded at quality 100 and decoded straight back into a
                    // Bitmap. If cropToJpeg returns null, jpg.length throws and the catch returns
                    // null.
                    byte[] jpg = ImageUtils.cropToJpeg(image, this.camera.getPreviewWidth(), this.camera.getPreviewHeight(), region, 100);
                    bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                }
            }

            return bmp;
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
            return null;
        }
    }

    public Bitmap getBitmap() {
        try {
            DebugLog.trace();

            Bitmap bmp = null;
            this.camera = CameraManager2.getInstance(this.context);
            byte[] image = null;

            if (this.camera != null) {
                // Unlike getCroppedImage, this uses the picture frame with its own dimensions and
                // converts it whole, without cropping.
                image = this.camera.getPictureFrame();

                if (image != null) {
                    bmp = ImageUtils.toBitmap(image, this.camera.getPictureWidth(), this.camera.getPictureHeight());
                }
            }

            return bmp;
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
            return null;
        }
    }

    public boolean isTorchSupported() {
        try {
            DebugLog.trace();

            return (this.camera != null ? this.camera.isTorchSupported() : false);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }

        return false;
    }

    public void addListener(OverlayBase capture) {
        try {
            DebugLog.trace();

            // Overlays are registered with the static OverlayManager, not stored on this instance.
            OverlayManager.addOverlay(capture);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public int setProperty(int id, int val) {
        try {
            DebugLog.trace();

            // A missing decoder and an exception both give -1. Otherwise the decoder's own return
            // value comes back, which enableSymbologies counts as success only when it is 1.
            return (this.decoder != null ? this.decoder.SetProperty(id, val) : -1);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
            return -1;
        }
    }

    public void setDecodeInterval(int val) {
        DebugLog.trace();

        try {
            if (this.camera == null) {
                return;
            }

            // The value is forwarded as is; without a camera the call does nothing.
            this.camera.setDecodeInterval(val);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setTextColor(int val) {
        try {
            DebugLog.trace();

            this.overlay.setTextColor(val);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Each edge is its own property. setProperty catches internally, so one failure does not
     * stop the rest.
     */
    public void setDecodeWindow(int left, int right, int top, int bottom) {
        try {
            DebugLog.trace();

            // Values pass through unchanged; nothing checks that left is below right or top below
            // bottom.
            this.setProperty(0x1A00100E, left);
            this.setProperty(0x1A00100F, right);
            this.setProperty(0x1A00100C, top);
            this.setProperty(0x1A00100D, bottom);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setAimMode(AimerMode value) {
        try {
            DebugLog.trace();

            // All three modes write to one property. A null value makes the switch throw, and the
            // catch only logs it.
            switch (value) {
                case OFF:
                    this.setProperty(0x1A00100B, 0);
                    break;
                case CENTERING:
                    this.setProperty(0x1A00100B, 2);
                    break;
                case WINDOWING:
                    this.setProperty(0x1A00100B, 3);
                    break;
            }
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void setTorch(boolean val) {
        try {
            DebugLog.trace();

            if (this.camera != null) {
                this.camera.setTorch(val);
            }
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    public void removeListener(OverlayBase val) {
        try {
            DebugLog.trace();

            OverlayManager.removeOverlay(val);
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }
}
