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

	private boolean detached = false;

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

	//reopens the camera when the view is attached again after a detach
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (detached) {
			detached = false;
			initCamera();
		}
	}

	//closes the camera when the view is detached
	@Override
	protected void onDetachedFromWindow() {
		detached = true;
		releaseCamera();
		super.onDetachedFromWindow();
	}

	//closes the camera when the surface goes away
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	};
}
