/*
 * Gives callers one camera API over two backends chosen by platform level. Below API 21
 * (Lollipop), calls go to the legacy camera manager and android.hardware.Camera; from 21 up they
 * go to CameraController and CameraPreviewView. A single instance from getInstance picks the
 * backend in its constructor, and most methods repeat the same SDK check so they only touch the
 * backend that was created. Frame getters strip row padding before returning bytes, and each width
 * and height getter reads the same frame source as its matching data getter.
 */
package app.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;
import android.widget.FrameLayout;

import app.camera2.CameraController;
import app.camera2.CameraPreviewView;
import app.camera2.ImageUtils;
import camera.CameraPreview;
import app.log.DebugLog;
import scanner.Size2;

import com.honeywell.barcode.HSMDecodeComponent;

public class CameraManager2 {

    //region Variables
    //Android 5.0 and above
    private static CameraController modernCamera;
    /**
     * Assigned only by addPreviewView on API 21+, and release reads it, so addPreviewView must
     * have run before release is called.
     */
    private static CameraPreviewView preview;

    /**
     * The constructor assigns only one of legacyCamera and modernCamera, so the other stays null
     * for as long as the instance lives.
     */
    private static camera.CameraManager2 legacyCamera;//Android below 5.0
    private static CameraPreview legacyPreview;

    private static Context context;
	private static CameraManager2 instance;
    //endregion

    //region Constructor
    private CameraManager2(Context context) {
        // Writes the static field; because the constructor runs once, this is the context passed
        // to the first getInstance call.
        this.context = context;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            legacyCamera = camera.CameraManager2.getInstance(context);
        else
            modernCamera = CameraController.getInstance(context);
	}
	
	public static CameraManager2 getInstance(Context ctx){
	    // Lazy creation without synchronization; ctx is used only when the instance is first
	    // built, and later arguments are ignored.
	    if(instance == null)
            instance = new CameraManager2(ctx);

		return instance;
	}
	//endregion

    //region Methods
    public void stopPreview(){
        // Acts only on API 21+, where the camera is closed, while shutdown only stops the preview;
        // below API 21 the call does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            DebugLog.debug("CAM", "Stopping preview of camera");
            modernCamera.closeCamera();
        }
    }

    public void release(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            preview.releaseCamera();
    }
    //endregion

    //region Getters & Setters
    public void setTorch(boolean on){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            legacyCamera.setTorch(on);
        else
            modernCamera.setFlashEnabled(on);
    }

    /**
     * A raw Camera exists only on the legacy path, so callers on API 21+ get null and must use the
     * other methods instead.
     */
    public Camera getCamera() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return legacyCamera.getCamera();

        return null;
    }

    public int getDisplayOrientation(int rotation){
        int result;
        // Camera.CameraInfo needs API 9, so the legacy branch below reads sensor data from it, and
        // older versions fall back to a fixed formula.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                result = modernCamera.getImageRotation(rotation);
            else{
                int id = legacyCamera.getCameraId();
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(id, info);

                // Front camera: add the sensor orientation and the display rotation, then mirror.
                // For example, orientation 270 and rotation 0 give 270, then (360 - 270) % 360 =
                // 90.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + rotation) % 360;
                    result = (360 - result) % 360;  // compensate the mirror
                } else {  // back-facing
                    // Back camera: adding 360 keeps the left operand non-negative before %. For
                    // example, orientation 90 and rotation 270 give (90 - 270 + 360) % 360 = 180.
                    result = (info.orientation - rotation + 360) % 360;
                }
            }
        } else {  // Android below 2.3 (API Level 9)
            // This matches the back-facing formula with a sensor orientation of 90; rotation 90
            // gives 0.
            result = (90 - rotation + 360) % 360;
        }

        return result;
    }

    public Size2 getPreviewSize(){
        Size2 newSize;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The legacy camera is opened first so that its preview size can be read.
            prepare();
            Camera.Size s = legacyCamera.getPreviewSize();
            newSize = new Size2(s.width, s.height);
        } else{
            // On API 21+ the controller's largest size is reported, rather than a size read from a
            // delivered frame.
            Size s = modernCamera.getLargestSize();
            newSize = new Size2(s.getWidth(), s.getHeight());
        }

        return newSize;
    }

    public byte[] getPreviewFrame(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // When each row is longer than the image width, the row padding is removed.
            // Otherwise the buffer is returned unchanged.
            if(legacyCamera.getResultFrame().rowStride > legacyCamera.getResultFrame().width)
                return ImageUtils.removeRowPadding(legacyCamera.getResultFrame().data, legacyCamera.getResultFrame().width, legacyCamera.getResultFrame().height, legacyCamera.getResultFrame().rowStride);

            return legacyCamera.getResultFrame().data;
        }

        // Same padding check, applied to the API 21+ result frame. For example, width 640 with
        // rowStride 640 returns the data as is, while rowStride 704 goes through removeRowPadding.
        if(modernCamera.getResultFrame().rowStride > modernCamera.getResultFrame().width)
            return ImageUtils.removeRowPadding(modernCamera.getResultFrame().data, modernCamera.getResultFrame().width, modernCamera.getResultFrame().height, modernCamera.getResultFrame().rowStride);

        return modernCamera.getResultFrame().data;
    }

    /**
     * Reads the same result frame as getPreviewFrame, so the value describes the bytes that method
     * returns.
     */
    public int getPreviewWidth(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return legacyCamera.getResultFrame().width;

        return modernCamera.getResultFrame().width;
    }

    public int getPreviewHeight(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return legacyCamera.getResultFrame().height;

        return modernCamera.getResultFrame().height;
    }

    /**
     * Picture frames come from a different source than preview frames: getLastFrame on the legacy
     * path and getFrame on API 21+. The padding rule is the same as in getPreviewFrame.
     */
    public byte[] getPictureFrame(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            if(legacyCamera.getLastFrame().rowStride > legacyCamera.getLastFrame().width)
                return ImageUtils.removeRowPadding(legacyCamera.getLastFrame().data, legacyCamera.getLastFrame().width, legacyCamera.getLastFrame().height, legacyCamera.getLastFrame().rowStride);

            return legacyCamera.getLastFrame().data;
        }

        if(modernCamera.getFrame().rowStride > modernCamera.getFrame().width)
            return ImageUtils.removeRowPadding(modernCamera.getFrame().data, modernCamera.getFrame().width, modernCamera.getFrame().height, modernCamera.getFrame().rowStride);

        return modernCamera.getFrame().data;
    }

    /**
     * Width and height read the same frame source as getPictureFrame.
     */
    public int getPictureWidth(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return legacyCamera.getLastFrame().width;

        return modernCamera.getFrame().width;
    }

    public int getPictureHeight(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return legacyCamera.getLastFrame().height;

        return modernCamera.getFrame().height;
    }

    /**
     * Checks the device-wide flash feature through the package manager and touches neither
     * backend.
     */
    public boolean isTorchSupported(){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void prepare(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // Only the legacy backend is opened here; on API 21+ the call does nothing.
            legacyCamera.openCamera();
        }
    }

    /**
     * Creates the preview view for the active backend, stores it in a static field and adds it to
     * the component with the given layout params; each call replaces the stored view.
     */
    public void addPreviewView(HSMDecodeComponent component, FrameLayout.LayoutParams params){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            component.addView(legacyPreview = new CameraPreview(context), params);
        else
            component.addView(preview = new CameraPreviewView(context), params);
    }

	public void setDecodeInterval(int interval){
        DebugLog.trace();

        try {
            // On API 21+ legacyCamera is never assigned, so the interval only reaches the legacy
            // backend.
            if(legacyCamera == null)
                return;

            legacyCamera.setDecodeInterval(interval);
        } catch (Exception ex) {
            // Errors are logged and swallowed, so callers never see a failure from this method.
            DebugLog.logException(ex);
        }
	}

	/**
	 * Calls stopPreview on whichever backend is active, so unlike this class's stopPreview it also
	 * acts below API 21.
	 */
	public void shutdown() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            legacyCamera.getCamera().stopPreview();
        else
            modernCamera.stopPreview();
	}
    //endregion
}
