package app.camera2;

import android.content.Context;
import android.view.SurfaceHolder;

import app.scanner.OverlayManager;

import app.log.DebugLog;

/**
 * Starts the shared camera as soon as it is constructed.
 */
public class CameraPreviewView extends AspectRatioTextureView implements SurfaceHolder.Callback{

	private CameraController controller = null;

	private Context context = null;

	public CameraPreviewView(Context context) {
		super(context);

		this.context = context;
		initCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	};

	private void initCamera(){
		DebugLog.trace();

		try {
			controller = CameraController.getInstance(context);
			// 1 is passed as the request template, CameraDevice.TEMPLATE_PREVIEW. The controller's
			// current lens direction is kept.
			controller.startCamera(1, this, controller.isFrontCamera);
			OverlayManager.startAll();
		} catch (Exception e){
			DebugLog.logException(e);
		}
	};

	//stops the overlays and closes the camera
	public void releaseCamera(){
		DebugLog.trace();

		try {
			OverlayManager.stopAll();
			controller.closeCamera();
		} catch (Exception e){ DebugLog.logException(e); }
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {};

	//closes the camera when the surface goes away
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	};
}
