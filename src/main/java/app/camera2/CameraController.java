/*
 * Runs one shared Camera2 session that shows a live preview on an AspectRatioTextureView, feeds
 * the first plane of each preview frame to the barcode decoder and turns still JPEG images into
 * bitmaps. startCamera records the view and starts a handler thread. openCamera then picks a
 * camera and sizes, builds both ImageReaders, scales the view and opens the device, and onOpened
 * builds the request builders and a session whose onConfigured starts the repeating preview.
 * Preview frames are copied on the handler thread and decoded on a small thread pool, with results
 * sent to OverlayManager. A one-permit semaphore is held from the open request until the device
 * opens or fails, so closeCamera waits for any open in progress.
 */
package app.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import app.scanner.OverlayManager;

import com.honeywell.barcode.DecodeManager;

import app.log.DebugLog;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import scanner.BitmapCallback;
import scanner.DecodeResult;
import scanner.Frame;
import scanner.RequestBuilderCallback;

public class CameraController {

    /**
     * imageExecutor calls this when all its threads are busy and the SynchronousQueue cannot hold
     * the task. After the log line the task is dropped, so that frame is never decoded.
     */
    static class RejectedFrameHandler implements java.util.concurrent.RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            DebugLog.debug("An image has been rejected because thread pool is full");
        }
    }

    /**
     * The single instance handed out by getInstance, created on the first call.
     */
    private static CameraController instance;
    /**
     * The largest YUV_420_888 output of the chosen camera by area. It sizes the JPEG reader and,
     * when useCaptureSizeForPreview is set, the preview reader.
     */
    private static Size captureSize;
    /**
     * Chosen by chooseOptimalSize and used for the texture buffer, the view's aspect ratio and the
     * display transform. configureTransform does nothing while it is null.
     */
    private static Size previewSize;
    public RequestBuilderCallback captureCallback;
    public BitmapCallback pictureCallback;
    public boolean isFrontCamera = false;

    private AspectRatioTextureView textureView;
    private Context context;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest.Builder stillRequestBuilder;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Torch preference, read each time a preview request is built, so it carries over to a new
     * session.
     */
    private Boolean flashEnabled = false;
    private Boolean autoFlash = true;
    /**
     * Hold the last frame passed to the decoder and the last one that produced results. Both store
     * a reference to the byte array given to processFrame instead of copying it.
     */
    private Frame yuvFrame, resultFrame;
    private String cameraId;
    private ImageReader previewReader;
    private ImageReader captureReader;
    private ThreadPoolExecutor imageExecutor;
    /**
     * cameraIndex is passed to createCaptureRequest as the request template. sensorOrientation is
     * cached from the chosen camera in setupImageReaders.
     */
    private int sensorOrientation, cameraIndex;

    //when true, the preview reader uses the largest YUV size instead of the preview size
    private boolean useCaptureSizeForPreview = false;
    /**
     * Cleared for good when a session that includes the JPEG reader fails to configure. Later
     * sessions then use only the texture and the YUV reader.
     */
    private boolean useCaptureReader = true;
    private Set<String> frontCameraIds, backCameraIds;
    /**
     * When either flag is set, onClosed restarts the camera on the main thread. Both flags are
     * cleared once a new session configures or fails.
     */
    private boolean reopenPending = false;
    private boolean restartPending = false;
    /**
     * Set in onOpened and cleared in onClosed. While it is false, closeCamera returns without
     * closing anything and getImageRotation returns -1.
     */
    private boolean isOpened = false;
    /**
     * One permit. openCamera takes it before asking for the device, and the state callbacks give
     * it back once the open succeeds or fails. closeCamera also takes it, so it waits out any open
     * in progress.
     */
    private Semaphore cameraLock = new Semaphore(1);

    /**
     * startCamera installs this only when the view has no surface yet, which defers the open until
     * the surface exists.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height, isFrontCamera);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Closes the camera while the surface still exists. Returning false means the view
            // does not release the SurfaceTexture itself.
            if (cameraDevice != null) {
                closeCamera();
                cameraDevice = null;
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice device) {
            // Runs on backgroundHandler's thread. The permit taken in openCamera is returned only
            // now, after the device is stored, and then the requests and the session are built.
            isOpened = true;
            cameraDevice = device;
            cameraLock.release();
            createCameraPreviewSession(cameraIndex, textureView);
        }

        @Override
        public void onClosed(CameraDevice camera) {
            isOpened = false;
            //handle reopen/restart pending requests
            if(reopenPending || restartPending) {
                // Posted to the main looper rather than run here on the background thread, which
                // closeCamera stops and nulls. startCamera then finds no thread and starts a new
                // one.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startCamera(cameraIndex, textureView, isFrontCamera);
                    }
                });
            }

            super.onClosed(camera);
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            DebugLog.debug("Camera device disconnected");
            // The permit is still held only while the open is in progress.
            if (!isOpened) cameraLock.release();
            device.close();
            // Clearing the field makes onSurfaceTextureDestroyed skip closeCamera and makes a
            // session's onConfigured return early.
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Same permit rule as onDisconnected: the permit is released only if the error arrived
            // during the open, because onOpened has already released it otherwise.
            if (!isOpened) cameraLock.release();
            // Only these five codes are logged. Any other code skips straight to the recovery step
            // below.
            switch(error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    DebugLog.error("Camera device is in use already.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    DebugLog.error("Camera device has encountered a fatal error.");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    DebugLog.error("Camera device could not be opened because" +
                            " there are too many other open camera devices.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    DebugLog.error("Camera device could not be opened due to a device policy.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    DebugLog.error("Camera service has encountered a fatal error.");
                    break;
            }

            // Reissues the repeating preview request on the current session after the error is
            // logged; without a session the failed device is closed.
            if (captureSession != null) {
                resumePreview();
            } else {
                // This closes the callback's parameter, which shadows the field of the same name.
                cameraDevice.close();
            }
        }
    };


    /**
     * Private, so getInstance is the only way in. Camera ids are enumerated once here, and nothing
     * in this class lists them again.
     */
    private CameraController(Context context) {
        DebugLog.trace();

        this.context = context;

        //init variables
        previewReader = null;
        captureReader  = null;
        frontCameraIds = new HashSet<>();
        backCameraIds = new HashSet<>();
        yuvFrame = new Frame();
        resultFrame = new Frame();
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Three core threads, five at most, and a SynchronousQueue that stores nothing. A frame
        // goes straight to an idle or new thread; once five are busy it is rejected and dropped by
        // RejectedFrameHandler. Threads beyond the three core ones end after 60 idle seconds.
        imageExecutor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        imageExecutor.setRejectedExecutionHandler(new RejectedFrameHandler());

        enumerateCameras();
    }

    /**
     * Lazily creates the single instance. The context of the first call is kept, and later context
     * arguments are ignored.
     */
    public static CameraController getInstance(Context context) {
        if (instance == null) {
            instance = new CameraController(context);
        }

        return instance;
    }

    /**
     * Sorts camera ids into the front or back set by LENS_FACING. Ids with other facing values go
     * into neither set, so configureCamera never picks them.
     */
    private void enumerateCameras() {
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraIds.add(cameraId);
                } else if(facing == CameraCharacteristics.LENS_FACING_BACK) {
                    backCameraIds.add(cameraId);
                }
            }
        } catch (CameraAccessException e) {
            DebugLog.logException(e);
        }

    }

    /**
     * Tries to open a CameraDevice.
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     * @param isFrontCamera true : front camera, false : back camera
     */
    private void openCamera(int width, int height, boolean isFrontCamera) {
        //check camera permission
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // Without the permission nothing is opened. closeCamera only releases what an earlier open
        // left behind.
        if (!granted) {
            closeCamera();
            return;
        }

        // Must run before the open: it fixes cameraId, the readers and previewSize, and
        // configureTransform needs previewSize.
        configureCamera(width, height, isFrontCamera);
        configureTransform(width, height);
        try {
            // Waits up to 2.5 seconds for an earlier open to finish. On timeout, the
            // RuntimeException is not caught by the handlers below and reaches the caller.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // The permit stays taken after this returns, and cameraStateCallback gives it back on
            // open, disconnect or error.
            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            // The open failed before any callback could run, so the permit is returned here.
            cameraLock.release();
            e.printStackTrace();
        }
    }

    /**
     * Uses a back camera unless a front one is asked for or none exists at the back, and otherwise
     * a front camera; isFrontCamera records which was used. Example: front asked for, no front
     * camera and a back one present, so nothing is set up. With both sets empty, nothing changes.
     */
    private void configureCamera(int width, int height, boolean isFrontCamera) {
        try {
            if(!isFrontCamera && !backCameraIds.isEmpty()) {
                setupImageReaders(width, height, backCameraIds);
                this.isFrontCamera = false;
            } else if(!frontCameraIds.isEmpty()) {
                setupImageReaders(width, height, frontCameraIds);
                this.isFrontCamera = true;
            }
        } catch (NullPointerException e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Uses the first id in HashSet order that has a stream configuration map, then returns.
     * cameraId is assigned only after that camera's sizes and readers are set up.
     */
    private void setupImageReaders(int width, int height, Set<String> ids) {
        try {
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                // The largest YUV output by area becomes the capture size, regardless of aspect
                // ratio or view size.
                captureSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new AreaSizeComparator());
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int displayRotation = windowManager.getDefaultDisplay().getRotation();

                //noinspection ConstantConditions
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // Width and height swap when sensor and display are a quarter turn apart. Example:
                // display ROTATION_0, sensor 90 and a 1080x1920 view ask chooseOptimalSize for
                // 1920x1080.
                boolean swappedDimensions = false;
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if (sensorOrientation == 90 || sensorOrientation == 270) {
                            swappedDimensions = true;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (sensorOrientation == 0 || sensorOrientation == 180) {
                            swappedDimensions = true;
                        }
                        break;
                    default:
                        DebugLog.error("Display rotation is invalid: " + displayRotation);
                }

                int rotatedPreviewWidth = width;
                int rotatedPreviewHeight = height;

                if (swappedDimensions) {
                    rotatedPreviewWidth = height;
                    rotatedPreviewHeight = width;
                }

                // Chosen from SurfaceTexture sizes. The YUV reader below gets the same size unless
                // useCaptureSizeForPreview is set.
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth, rotatedPreviewHeight);

                // Each reader holds one image at a time, so its listener must close each image
                // before the next can be acquired.
                previewReader = ImageReader.newInstance(
                        useCaptureSizeForPreview ? captureSize.getWidth() : previewSize.getWidth(),
                        useCaptureSizeForPreview ? captureSize.getHeight() : previewSize.getHeight(),
                        ImageFormat.YUV_420_888, 1);
                previewReader.setOnImageAvailableListener(yuvImageListener, backgroundHandler);
                captureReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(),
                        ImageFormat.JPEG, 1);
                captureReader.setOnImageAvailableListener(jpegImageListener, backgroundHandler);


                // The ratio is passed height:width unless the configuration is landscape. Example:
                // preview 1920x1080 in portrait gives 1080:1920. It needs textureView, which
                // startCamera sets before any open.
                int orientation = context.getResources().getConfiguration().orientation;
                if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                    this.textureView.setAspectRatio(previewSize.getWidth(),previewSize.getHeight());
                }else{
                    this.textureView.setAspectRatio(previewSize.getHeight(),previewSize.getWidth());
                }

                cameraId = id;
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            DebugLog.logException(e);
        }
    }

    /**
     * openCamera, the readers and the session callbacks are all given backgroundHandler, so they
     * run on this thread.
     */
    private void startBackgroundThread() {
        try {
            backgroundThread = new HandlerThread("Camera_2_Manager");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        } catch (Exception e) {
            DebugLog.error(e.getMessage());
        }
    }

    /**
     * quitSafely lets already queued messages run, and join waits for the thread to end. The
     * fields are nulled only after the join returns, which lets startCamera start a new thread
     * later.
     */
    private void stopBackgroundThread() {
        if(backgroundThread == null) {
            return;
        }

        backgroundThread.quitSafely();
        try {
            if(backgroundThread == null) {
                return;
            }

            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            DebugLog.error(e.getMessage());
        }
    }

    /**
     * Keeps sizes strictly larger than the box on both sides, matching the box's longer side to
     * the size's width, and returns the smallest by area. Example: for 1920x1080, 1920x1080 itself
     * is rejected and 2560x1440 is chosen over 3840x2160. With no match it falls back to the first
     * listed size.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {

        DebugLog.debug("chooseOptimalSize func :: width -> "+width+" textureViewHeight -> "+height);
        List<Size> bigEnough = new ArrayList<>();
        for (Size choice : choices) {
            if (width > height) {
                if (choice.getWidth() > width && choice.getHeight() > height) {
                    bigEnough.add(choice);
                }
            } else {
                if (choice.getWidth() > height && choice.getHeight() > width) {
                    bigEnough.add(choice);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaSizeComparator());
        } else {
            DebugLog.error("Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    /**
     * Runs on the background thread from onOpened. Each frame of the repeating preview request
     * goes both to the view and to the YUV reader that feeds the decoder.
     */
    private void createCameraPreviewSession(int cameraIndex, TextureView textureView) {

        SurfaceTexture texture = textureView.getSurfaceTexture();

        // Matches the texture buffer to previewSize, the size configureTransform and the aspect
        // ratio are based on.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

        Surface surface = new Surface(texture);

        try {
            previewRequestBuilder = cameraDevice
                    .createCaptureRequest(cameraIndex);

            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.addTarget(previewReader.getSurface());
            // The torch preference from setFlashEnabled is applied here, so it holds for every new
            // session.
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flashEnabled ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);


            // The still request targets only the JPEG reader, whose images reach
            // jpegImageListener.
            stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillRequestBuilder.addTarget(captureReader.getSurface());

            createCaptureSession(surface);

        } catch (CameraAccessException e) {
            DebugLog.error(e.getMessage());
        } catch(IllegalStateException e) {
            DebugLog.debug("IllegalStateException in configureCaptureSession()");
        }
    }

    /**
     * The session gets the texture surface, the YUV reader and, while useCaptureReader is true,
     * the JPEG reader. Its callbacks run on backgroundHandler.
     */
    private void createCaptureSession(final Surface captureSurface) {
        List<Surface> surfaces = null;

        try {
            if(useCaptureReader) {
                surfaces = Arrays.asList(captureSurface, previewReader.getSurface(), captureReader.getSurface());
            }else{
                surfaces = Arrays.asList(captureSurface, previewReader.getSurface());
            }
            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            DebugLog.debug("Camera capture session configured");
                            // The device may have been closed or disconnected while the session
                            // was configuring. In that case the session is neither stored nor
                            // started.
                            if (cameraDevice == null) return;

                            captureSession = cameraCaptureSession;

                            // captureCallback can change the preview builder before the first
                            // repeating request, so its settings apply from the first frame.
                            if (captureCallback != null && previewRequestBuilder != null) {
                                captureCallback.apply(previewRequestBuilder);
                            }

                            startPreview();

                            // A pending reopen or restart counts as done once a session is
                            // running.
                            if (reopenPending)
                                reopenPending = false;
                            if (restartPending)
                                restartPending = false;
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            DebugLog.error("Could not configure capture session.");

                            if(reopenPending)
                                reopenPending = false;
                            if(restartPending)
                                restartPending = false;

                            //retry once without the still capture reader
                            if(useCaptureReader) {
                                // The flag stays false afterwards, so this retry happens at most
                                // once for the life of the controller.
                                useCaptureReader = false;
                                createCaptureSession(captureSurface);
                            }
                        }

                    }, backgroundHandler
            );
        } catch (CameraAccessException e) {
            DebugLog.error(e.getMessage());
        } catch(IllegalStateException e) {
            DebugLog.debug("IllegalStateException in createCaptureSession()");
        }
    }

    /**
     * Configure TextureView orientation matrix. Called when SurfaceTexture is available or changed.
     * @param viewWidth the TextureView's width
     * @param viewHeight the TextureView's height
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // if textureView or bufferSize is not ready, return immediately
        if (textureView == null || previewSize == null || context == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // 1. configure target rectangle
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // get device orientation and configure matrix to rotate and scale
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int deviceRotation = windowManager.getDefaultDisplay().getRotation();
        if (Surface.ROTATION_90 == deviceRotation || Surface.ROTATION_270 == deviceRotation) {
            // In landscape the swapped buffer rect is centred on the view and the view is mapped
            // onto it. It is then scaled by the larger ratio so the preview covers the view, and
            // rotated. Example: a 1920x1080 view with a 1280x720 preview gives scale max(1080/720,
            // 1920/1280) = 1.5.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            // 2. configure matrix to rotate and scale
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 and ROTATION_270 are 1 and 3, giving -90 and 90 degrees.
            matrix.postRotate(90 * (deviceRotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == deviceRotation){
            // ROTATION_180 needs only a half turn, and ROTATION_0 keeps the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }
        // 3. set matrix to TextureView
        textureView.setTransform(matrix);
    }

    /**
     * Below API 23 it returns before storing the preference, so the stored value stays as it was.
     */
    public void setFlashEnabled(boolean flashEnabled) {
        //if flash enabled not supported, return
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        DebugLog.trace();
        //save flash preference before anything else
        this.flashEnabled = flashEnabled;
        try {
            // With a live session, the repeating request is rebuilt at once. Otherwise the stored
            // value is applied when the next preview request is built.
            if (captureSession != null) {
                previewRequestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        flashEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            }
        }catch (Exception e){
            DebugLog.logException(e);
        }
    }

    /**
     * Get orientation of jpeg image
     * @return orientation value (-1 means error getting orientation)
     */
    public int getImageRotation(int deviceRotation) {

        // Returns -1 before the camera is open or when its characteristics cannot be read.
        if(!isCameraOpened()) return -1;

        int rotation = -1;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if(cameraFacing != null && cameraFacing == CameraMetadata.LENS_FACING_FRONT) {
                // For a front camera it adds deviceRotation to the sensor orientation; for a back
                // camera it subtracts it, adding 360 to stay in 0..359. Example: sensor 90 and
                // deviceRotation 270 give 0 for front and 180 for back.
                rotation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) + deviceRotation) % 360;
            } else { // back-facing
                rotation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) - deviceRotation + 360) % 360;
            }
        } catch (CameraAccessException e) {
            DebugLog.logException(e);
        }
        return rotation;
    }

    /**
     * synchronized, so although up to five pool threads may call it, one frame is decoded at a
     * time and the rest wait on the controller's lock. An empty result array dispatches a pause
     * instead of results, and any exception is logged and the frame skipped.
     */
    private synchronized void processFrame(byte[] data, int width, int height, int rotation) {
        try {
            storeFrame(data, width, height, rotation);
            DecodeResult[] results = DecodeManager.getInstance(context).decodeImage(data, width, height, rotation);
            if (results.length > 0) {
                // Only frames with results are kept here, so getResultFrame shows the latest frame
                // that decoded.
                storeResultFrame(data, width, height, rotation);
                OverlayManager.dispatchResults(results);
            } else {
                OverlayManager.dispatchPause();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Stores references, not copies, into one reused Frame object, so a caller holding
     * getResultFrame sees it change when a later frame decodes.
     */
    private void storeResultFrame(byte[] data, int w, int h, int rotation) {
        resultFrame.data = data;
        resultFrame.width = w;
        resultFrame.height = h;
        resultFrame.rowStride = rotation;
    }

    /**
     * Overwritten for every processed frame, whether or not it decoded. getFrame returns this same
     * Frame object.
     */
    private void storeFrame(byte[] data, int w, int h, int rotation) {
        yuvFrame.data = data;
        yuvFrame.width = w;
        yuvFrame.height = h;
        yuvFrame.rowStride = rotation;
    }

    /**
     * Runs on backgroundHandler's thread for every preview image.
     */
    private ImageReader.OnImageAvailableListener yuvImageListener
            = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireLatestImage drops any older queued images, and null means nothing is ready.
            final Image image = imageReader.acquireLatestImage();
            if(image == null) return;

            final int w = image.getWidth();
            final int h =  image.getHeight();
            final int rowStride = image.getPlanes()[0].getRowStride();

            // The first plane is copied into a new array here, so the image can be closed before a
            // pool thread uses the data.
            final byte[] data = ImageUtils.getImageBytes(image);
            imageExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    processFrame(data, w, h, rowStride);
                }
            });
            // Closed right after handing off the copy, because the reader holds only one image. If
            // execute rejects the task, that frame is lost.
            image.close();
        }
    };

    /**
     * Turns each JPEG from captureReader into a Bitmap for pictureCallback. Without a callback the
     * image is still closed.
     */
    private ImageReader.OnImageAvailableListener jpegImageListener
            = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = captureReader.acquireLatestImage();

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // Copies the buffer's whole capacity, then decodes the bytes with BitmapFactory.
            byte[] bytes = new byte[buffer.capacity()];
            buffer.get(bytes);
            if(pictureCallback != null) {
                pictureCallback.onBitmap((BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null)));
            }
            image.close();
        }
    };

    /**
     * Returns the shared Frame object itself, not a snapshot.
     */
    public Frame getResultFrame() {
        return resultFrame;
    }

    public Frame getFrame() {
        return yuvFrame;
    }


    /**
     * Returns the largest YUV size by area of the first back camera in set order that has a stream
     * map. It returns null if there is none or its characteristics cannot be read, and it needs no
     * open camera.
     */
    public Size getLargestSize() {
        try {
            for (String cameraId : backCameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                //noinspection ConstantConditions
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                return Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), new AreaSizeComparator());
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Boolean isCameraOpened() {
        return this.isOpened;
    }


    public boolean isFlashEnabled() {
        DebugLog.trace();
        return flashEnabled;
    }

    /**
     * The camera opens at once if the surface exists; otherwise onSurfaceTextureAvailable opens
     * it. A background thread is started unless one is already running.
     */
    public void startCamera(int cameraIndex, AspectRatioTextureView textureView, boolean isFrontCamera){
        // Stored before the open because setupImageReaders, createCameraPreviewSession and the
        // restart in onClosed all read these fields.
        this.cameraIndex = cameraIndex;
        this.textureView = textureView;
        if (backgroundThread == null) {
            startBackgroundThread();
        }
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight(), isFrontCamera);
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }


    /**
     * onError uses this to reissue the repeating request on the existing session.
     */
    public void resumePreview() {
        stopPreview();
        startPreview();
    }

    /**
     * Needs a configured session and a preview builder. A CameraAccessException or
     * IllegalStateException, as from a closed session, is only logged.
     */
    public void startPreview() {
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(),
                    null,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            DebugLog.error(e.getMessage());
        } catch(IllegalStateException e) {
            DebugLog.debug("IllegalStateException in startPreview()");
        }
    }

    public void stopPreview() {
        try {
            if(null != captureSession) {
                // abortCaptures discards in-flight and queued captures before stopRepeating ends
                // the repeating request.
                captureSession.abortCaptures();
                captureSession.stopRepeating();
           }
        } catch (CameraAccessException e) {
            DebugLog.error(e.getMessage());
        }
    }

    /**
     * Blocks until no open is in progress. If the camera is not open it returns at once, still
     * releasing the permit in finally; otherwise it closes the session before the device, then
     * both readers and the background thread.
     */
    public void closeCamera() {
        try {
            cameraLock.acquire();
            if(!isCameraOpened()) return;
            DebugLog.trace();

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if(cameraDevice != null) {
                cameraDevice.close();
            }
            //noinspection ConstantConditions
            if(previewReader != null) {
                previewReader.close();
                previewReader = null;
            }
            if(captureReader != null) {
                captureReader.close();
                captureReader = null;
            }
            if (backgroundThread != null) {
                stopBackgroundThread();
            }

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }
}
