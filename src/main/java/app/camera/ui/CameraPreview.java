/*
 * Hosts a single SurfaceView that shows the camera preview, sized either to the full screen or to
 * the preview's aspect ratio. The constructor opens the camera through the CameraManager2
 * singleton and records whether that succeeded. The surface callbacks start the preview once the
 * surface exists, then stop it and close the camera when the surface goes away. onMeasure caches
 * the preview size that the mismatch branch of onLayout reads, so layout relies on a measure pass
 * having run first.
 */
package app.camera.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.ui.helpers.DisplayUtils;
import camera2.CameraManager2;

@SuppressWarnings("all")
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    private final String TAG = CameraPreview.class.getSimpleName();
    private final SurfaceView surfaceView;
    private final SurfaceHolder surfaceHolder;
    private final Context context;
    private Camera.Size previewSize;
    /**
     * True only after openDriver succeeds, until the surface is destroyed. An exception in the
     * constructor leaves it false.
     */
    private boolean initialized = false;

    public CameraPreview(
            Context context,
            String[] localizedFlashValues,
            String[] localizedAutoFocusValues
    ) {
        super(context);
        this.context = context;
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers is the surface type that older Android versions require for a camera
        // preview. Newer versions ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        try {
            initialized = CameraManager2.getInstance().openDriver(
                    context,
                    surfaceHolder,
                    true,
                    localizedFlashValues,
                    localizedAutoFocusValues
            );
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public SurfaceHolder getHolder() {
        return surfaceHolder;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The SurfaceView added in the constructor is the only child.
        final View child = getChildAt(0);
        Log.i("SURFACE", "onMeasure onLayout() changed=" + changed + " l=" + l + " t=" + t + " r=" + r + " b=" + b);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (CameraManager2.getInstance().isScreenRatioMatch()) {
            //Device was able to show preview in full screen. (screen & preview aspect ratio match)
            int width = display.getWidth();
            int height = display.getHeight();
            child.layout(0, 0, width, height);
        } else {
            //Preview scaled to the layout height & centered horizontally. Device was not able to show preview in full
            // screen. (screen & preview aspect ratio mismatch)
            int width = r - l;
            int height = b - t;

            int previewWidth = previewSize.width;
            int previewHeight = previewSize.height;

            // Scales the preview to this view's height and splits the leftover width evenly
            // between the sides. For a 1280 wide view, if the scaled preview is 960 wide, the
            // offset is 160 and the child spans 160 to 1120. A scaled width larger than the view
            // gives a negative offset, so the child extends past both edges.
            int offset = (width - DisplayUtils.getScaledSize(previewWidth, previewHeight, (float) height / previewHeight).getWidth()) / 2;
            child.layout(offset, 0, width - offset, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Refreshed on every measure, so the next onLayout uses the size the manager currently
        // reports.
        previewSize = CameraManager2.getInstance().getPreviewSize();
        Log.i("SURFACE", "onMeasure surfaceViewSize=" + previewSize);
        int width = ViewGroup.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = ViewGroup.resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        Log.i("SURFACE", "onMeasure setMeasuredDimension() width=" + width + " height=" + height);
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("SURFACE", "onSurfaceChanged format=" + format + " width=" + width + " height=" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("SURFACE", "surfaceCreated() holder=" + holder);
        CameraManager2.getInstance().startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("SURFACE", "surfaceDestroyed()");
        CameraManager2.getInstance().stopPreview();
        CameraManager2.getInstance().closeDriver();
        // Cleared so isInitialized reports false once the camera is closed. Nothing in this class
        // sets it back to true.
        initialized = false;
    }
}
