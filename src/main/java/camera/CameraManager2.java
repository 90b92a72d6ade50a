/*
 * Owns the single android.hardware.Camera used for scanning and the parameters applied to it. The
 * first getInstance call builds the instance, and its constructor opens the camera through
 * openCamera. openCamera picks a facing and opens it, then runs configureCamera the first time or
 * reapplies the parameters saved for that facing. releaseCamera saves the current parameters
 * before releasing, so a later openCamera or restartCamera restores them. The class also holds
 * state shared with CameraPreview: the preview callback buffer, the last decoded and last
 * successful frames, the autofocus flags and the decode interval.
 */
package camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import app.log.DebugLog;
import scanner.Frame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

  public class CameraManager2
  {
    /**
     * Set lazily by getInstance and never cleared, so one manager and one camera handle serve
     * every caller.
     */
    private static CameraManager2 instance = null;
    private Camera camera = null;
    /**
     * Static, so setDecodeInterval changes it for every instance. CameraPreview starts an
     * autofocus once its count of frames without a result reaches this value.
     */
    private static int decodeInterval = 8;
    /**
     * Parameters saved per facing by configureCamera and saveParameters. applyParameters pushes
     * them back when the camera is reopened. Each is null until first saved.
     */
    private Camera.Parameters rearParameters = null;
    private Camera.Parameters frontParameters = null;
    /**
     * Selects which of rearParameters and frontParameters is read and written, and whether
     * openCamera tries the front camera first. openCamera sets it only when exactly one facing
     * exists.
     */
    private Boolean useFrontCamera = Boolean.valueOf(false);
    /**
     * True once openCamera has obtained a camera, even before any preview starts. A second
     * openCamera call returns early while it is true, and releaseCamera clears it.
     */
    private Boolean previewing = Boolean.valueOf(false);
    private Boolean flashOn = Boolean.valueOf(false);
    /**
     * Id of the camera actually opened. setScreenRotation uses it to read that camera's mounting
     * orientation. It is -1 until a camera opens.
     */
    private int cameraId = -1;
    private int rearCameraId = -1;
    private int frontCameraId = -1;
    private Camera.Size previewSize = null;
    private Camera.PictureCallback pictureCallback = null;
    
    
    /**
     * When true, stopPreview leaves the camera open and CameraPreview.init does not reopen it, so
     * the camera is opened once, in the constructor.
     */
    public boolean keepOpen = true;
    /**
     * configureCamera sets this when it chooses macro or auto focus mode. CameraPreview starts
     * autofocus cycles only while it is true.
     */
    public boolean autoFocusEnabled = false;   
    /**
     * While true, CameraPreview.handleDecodeResult returns at once and starts no autofocus.
     */
    public boolean focusBusy = false;
    
    /**
     * Makes configureCamera run only on the first successful open. Later opens reuse the saved
     * parameters through applyParameters.
     */
    private boolean parametersInitialized = false;
    
    // callback buffer large enough for a 1920x1080 NV21 frame
    public byte[] previewBuffer = new byte[(int)( (1920 * 1080 ) * 1.5)];
    
    /**
     * Holds the most recent frame passed to the decoder, while resultFrame holds the most recent
     * one that produced results. Both are filled in place by assigning the caller's array, so no
     * pixel data is copied.
     */
    private Frame lastFrame = new Frame();
    private Frame resultFrame = new Frame();
    
    /**
     * Kept from the first getInstance call and used by findBestPreviewSize to read the display
     * size.
     */
    private Context context = null;
    
    /**
     * Private, so instances come only from getInstance. Because the camera is opened here, it is
     * held from the first getInstance call onward.
     */
    private CameraManager2(Context context)
    {
      DebugLog.trace();
      this.context = context;
      openCamera();
      

    }
    
    /**
     * Pushes the parameters saved for the current facing onto the reopened camera. When none are
     * saved for that facing, nothing is applied.
     */
    private void applyParameters()
    {
      try
      {
        if (this.useFrontCamera.booleanValue()) {
          if (this.frontParameters != null) {
            this.camera.setParameters(this.frontParameters);
          }
        } else if (this.rearParameters != null) {
          this.camera.setParameters(this.rearParameters);
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Records which camera ids face front and back. Below API 9 the enumeration calls are
     * unavailable, so both ids stay -1.
     */
    @TargetApi(value=9)
    private void findCameras()
    {
      try
      {
        if (Build.VERSION.SDK_INT < 9) {
          return;
        }
        // Each front match overwrites its id, so the last front camera wins; the back id keeps the
        // first back camera, the one Camera.open() opens. An id stays -1 when no camera of that
        // facing exists.
        for (int i = 0;; i++)
        {
          if (i >= Camera.getNumberOfCameras()) {
            return;
          }
          Camera.CameraInfo info = new Camera.CameraInfo();
          Camera.getCameraInfo(i, info);
          // In Camera.CameraInfo, facing 1 is the front camera and 0 the back camera.
          if (info.facing == 1) {
            this.frontCameraId = i;
          } else if (info.facing == 0 && this.rearCameraId == -1) {
            this.rearCameraId = i;
          }
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Returns the clockwise rotation to pass to setDisplayOrientation for the given camera id and
     * screen rotation in degrees. It returns -1 below API 9 or on failure.
     */
    @TargetApi(value=9)
    private int computeOrientation(int id, int degrees)
    {
      try
      {
        if (Build.VERSION.SDK_INT < 9) {
          return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // A front camera's preview is mirrored, so its sum is negated. For example, mounting 270
        // with screen 90 gives (360 - 0) % 360 = 0.
        if (info.facing == 1) {
          return (360 - (info.orientation + degrees) % 360) % 360;
        } else {
          // Back camera example: mounting 90 with screen 0 gives 90, and with screen 270 gives (90
          // - 270 + 360) % 360 = 180.
          return (info.orientation - degrees + 360) % 360;
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
      return -1;
    }
    
    /**
     * Builds the instance on the first call only. The context passed on any later call is ignored.
     */
    public static CameraManager2 getInstance(Context context)
    {
      if (instance == null) {
        instance = new CameraManager2(context);
      }
      return instance;
    }
    
    /**
     * Opens the lowest-indexed front-facing camera and records its id. Returns false below API 9,
     * when no front camera exists, or when opening throws.
     */
    @TargetApi(value=9)
    private Boolean openFrontCamera()
    {
      try
      {
        if (Build.VERSION.SDK_INT < 9) {
          return Boolean.valueOf(false);
        }
        for (int i = 0; i < Camera.getNumberOfCameras(); i ++)
          {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == 1)
            {

              this.camera = Camera.open(i);
              this.cameraId = i;
              return Boolean.valueOf(true);
              
            }
          }
        return Boolean.valueOf(false);
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
      return Boolean.valueOf(false);
    }
    
    /**
     * Snapshots the live parameters into the slot for the current facing. releaseCamera calls this
     * before release because a released handle can no longer be queried.
     */
    private void saveParameters()
    {
      try
      {
        if (this.camera == null) {
          return;
        }
        if (this.useFrontCamera.booleanValue()) {
          this.frontParameters = this.camera.getParameters();
        } else {
          this.rearParameters = this.camera.getParameters();
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Builds the full parameter set once: preview size and frame rate, ISO, focus area and mode,
     * preview format, zoom, picture size and JPEG quality. It then stores the set for the current
     * facing and applies it in one setParameters call. An exception at any step skips the rest,
     * including the store and the apply.
     */
    @TargetApi(value=9)
    private void configureCamera()
    {
      DebugLog.trace();
      try
      {
        Camera.Parameters parameters = this.camera.getParameters();
        // When the model name contains "glass", this branch replaces the size search, frame-rate
        // choice and ISO step. It uses the first supported preview size and a fixed range of 30
        // fps (range values are frames per second times 1000).
        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("glass"))
        {
          DebugLog.info("Google Glass Detected!");
          
            
          Camera.Size previewSmall = (Camera.Size)parameters.getSupportedPreviewSizes().get(0);
          
          
          parameters.setPreviewSize(previewSmall.width, previewSmall.height);
          this.previewSize = previewSmall;
          parameters.setPreviewFpsRange(30000, 30000);
          
          
        }
        else
        {
          // findBestPreviewSize falls back to the first supported size, so a size is always set
          // when the camera reports at least one.
          Camera.Size last = this.findBestPreviewSize();
          parameters.setPreviewSize(last.width, last.height);
          DebugLog.info("Preview: " + last.width + "x" + last.height);
          this.previewSize = last;
          

          this.applyFpsRange(parameters);
          
          
          // "iso-values" and "iso" are raw parameter keys handled as strings. The first entry
          // equal to "800", or to "ISO800" ignoring case, is set; otherwise ISO is left as it was.
          String isoValuesString = parameters.get("iso-values");
          if (isoValuesString != null)
          {
            String[] isoValues = isoValuesString.split(",");
            if (isoValues != null && isoValues.length > 0)
            {
              
              
              for (String isoValue : isoValues)
              {
                if ((isoValue.equals("800")) || (isoValue.toUpperCase().equals("ISO800")))
                {
                  parameters.set("iso", isoValue);
                  break;
                }
              }
            }
          }
        }
          
          this.applyFocusAreas(parameters);
          // Focus mode preference is macro, then auto. If neither is supported or the list is
          // null, autoFocusEnabled keeps its value and CameraPreview starts no autofocus cycles.
          List<String> focusModes = parameters.getSupportedFocusModes();
          if (focusModes != null)
          {
            if (focusModes.contains("macro"))
            {
              parameters.setFocusMode("macro");
              this.autoFocusEnabled = true;
            }
            else if (focusModes.contains("auto"))
            {
              parameters.setFocusMode("auto");
              this.autoFocusEnabled = true;
            }
          }
          List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
          if (previewFormats != null && previewFormats.contains(Integer.valueOf(ImageFormat.NV21))) // 0x11
          {
            parameters.setPreviewFormat(ImageFormat.NV21);
          }

          if (parameters.isZoomSupported())
          {
            // Zoom index 0 is no zoom.
            parameters.setZoom(0);
          }
          // The first listed picture size is taken without comparing it to the others.
          List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
          if (pictureSizes != null && pictureSizes.size() > 0)
          {
            Camera.Size pictureSize = (Camera.Size)parameters.getSupportedPictureSizes().get(0);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            DebugLog.info("Picture: " + pictureSize.width + "x" + pictureSize.height);
          }
        
        parameters.setJpegQuality(100);
        
        
        
        // Storing happens before setParameters, so a set the camera rejects is still saved and
        // later passed to applyParameters on reopen.
        if (this.useFrontCamera.booleanValue()) {
          this.frontParameters = parameters;
        } else {
          this.rearParameters = parameters;
        }
        this.camera.setParameters(parameters);
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Sets one centred focus area, from API 14 on, when getMaxNumFocusAreas reports support. With
     * zero supported areas, nothing changes.
     */
    @TargetApi(value=14)
    private void applyFocusAreas(Camera.Parameters params)
    {
      try
      {
        if (Build.VERSION.SDK_INT < 14) {
          return;
        }
        if (params.getMaxNumFocusAreas() > 0) {
          // focus on the central third of the frame
          List<Camera.Area> areas = new ArrayList<Camera.Area>();
          // Camera.Area coordinates run from -1000 to 1000 across the frame, so ±333 spans the
          // middle third on each axis. A weight of 1000 is the highest allowed.
          areas.add(new Camera.Area(new Rect(-333, -333, 333, 333), 1000));
          params.setFocusAreas(areas);
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Applies the last entry of the supported preview frame-rate ranges. An empty list makes
     * get(-1) throw; the exception is logged and the rate stays unchanged.
     */
    @TargetApi(value=9)
    private void applyFpsRange(Camera.Parameters parameters)
    {
      try
      {
        if (Build.VERSION.SDK_INT < 9) {
          return;
        }
        List fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null)
        {
          int[] range = (int[])fpsRanges.get(-1 + fpsRanges.size());
          parameters.setPreviewFpsRange(range[0], range[1]);
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Records the latest successful decode by reference. The fourth argument is kept as rowStride,
     * and CameraPreview passes the row width there.
     */
    public void setResultFrame(byte[] data, int width, int height, int rotation){
      this.resultFrame.data = data;
      this.resultFrame.width = width;
      this.resultFrame.height = height;
      this.resultFrame.rowStride = rotation;
    }

    /**
     * Same as setResultFrame, but for every frame handed to the decoder, successful or not.
     */
    public void setLastFrame(byte[] data, int width, int height, int rotation){
      this.lastFrame.data = data;
      this.lastFrame.width = width;
      this.lastFrame.height = height;
      this.lastFrame.rowStride = rotation;
    }
    
    /**
     * Maps display rotation codes 1, 2 and 3 to 90, 180 and 270 degrees, and any other value to 0.
     * It then sets the camera's display orientation from that angle.
     */
    public void setScreenRotation(int screenRotation)
    {
      DebugLog.trace();
      int degrees = 0;
      
      switch (screenRotation)
      {
        case 1:
          degrees = 90;
          break;
        case 2:
          degrees = 180;
          break;
        case 3:
          degrees = 270;
          break;
      }
      
      
      try
      {
        int orientation;
        if (Build.VERSION.SDK_INT >= 9) {
          orientation = this.computeOrientation(this.cameraId, degrees);
        } else {
          // Below API 9 the camera is treated as mounted at 90 degrees. For example, screen
          // rotation 1 gives (90 - 90 + 360) % 360 = 0.
          orientation = (90 - degrees + 360) % 360;
        }
        this.camera.setDisplayOrientation(orientation);
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Saves the live parameters for the current facing, then releases the handle and clears
     * previewing so the next openCamera call proceeds. The camera field still refers to the
     * released handle afterwards.
     */
    public void releaseCamera()
    {
      DebugLog.trace();
      try
      {
        this.saveParameters();
        if (this.camera != null)
        {
          this.camera.release();
          this.previewing = Boolean.valueOf(false);
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Turning on prefers continuous torch, then flash mode on. flashOn becomes false when neither
     * mode exists, and stays unchanged when the device reports no flash modes at all.
     */
    public void setTorch(boolean on)
    {
      DebugLog.trace();
      try
      {
        Camera.Parameters parameters = this.camera.getParameters();
        if (on)
        {
          List<String> flashModes = parameters.getSupportedFlashModes();
          if (flashModes != null)
          {
            if (flashModes.contains("torch"))
            {
              parameters.setFlashMode("torch");
              this.flashOn = Boolean.valueOf(true);
            }
            else if (flashModes.contains("on"))
            {
              parameters.setFlashMode("on");
              this.flashOn = Boolean.valueOf(true);
            }
            else
            {
              this.flashOn = Boolean.valueOf(false);
            }
          }
        }
        else
        {
          parameters.setFlashMode("off");
          this.flashOn = Boolean.valueOf(false);
        }
        this.camera.setParameters(parameters);
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    public Camera getCamera()
    {
      return this.camera;
    }
    
    /**
     * While a camera is held, the size is read live from it; otherwise the size chosen by
     * configureCamera is returned. Returns null before any configuration.
     */
    public Camera.Size getPreviewSize()
    {
      DebugLog.trace();
      if ((this.camera != null) && (this.previewing.booleanValue())) {
        return this.camera.getParameters().getPreviewSize();
      }
      if (this.previewSize != null) {
        return this.previewSize;
      }
      return null;
    }
    
    public int getDecodeInterval()
    {
      return decodeInterval;
    }
    
    public Frame getResultFrame()
    {
      return this.resultFrame;
    }

    public Frame getLastFrame()
    {
      return this.lastFrame;
    }

    public int getCameraId()
    {
      return this.cameraId;
    }
    
    /**
     * Picks a supported preview size whose aspect ratio is within 0.4 of the display's
     * long-to-short ratio and whose area is between 307200 and 921600 pixels. Among those it takes
     * the one nearest one megapixel, which is the largest that qualifies. With no match or no
     * window service, it returns the first supported size.
     */
    public Camera.Size findBestPreviewSize()
    {
      DebugLog.trace();
      List<Camera.Size> sizes = this.camera.getParameters().getSupportedPreviewSizes();
      Camera.Size ret = (Camera.Size)sizes.get(0);
      

      try
      {

        float d;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
          Display display = wm.getDefaultDisplay();

          // Long side over short side, so the ratio is the same in portrait and landscape.
          Point displaySize = new Point(Math.max(display.getWidth(), display.getHeight()), Math.min(display.getWidth(), display.getHeight()));
          float displayRatio = (float)displaySize.x / (float)displaySize.y;
          int bestDiff = Integer.MAX_VALUE;

          // pick a size with a similar aspect ratio whose area is closest to one megapixel
          for (Camera.Size s : sizes){
            int area = s.width * s.height;
            // diff >= 78400 limits the area to 1000000 - 78400 = 921600, exactly 1280x720, so
            // every qualifying diff is positive. For example, on a 1920x1080 display, 1280x720
            // (diff 78400, ratio gap 0) beats 960x540 (diff 481600). 1920x1080 is rejected because
            // its diff is negative.
            int diff = 1000000 - area;
            d = Math.abs(displayRatio - (float)s.width / (float)s.height);
            if (d <= 0.4F &&
                    diff >= 78400 && area <= 2073600 && area >= 307200 &&
                    Math.abs(diff) < bestDiff){
              bestDiff = Math.abs(diff); ret = s;
            }
          }
        }

      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
      return ret;
    }
    
    public Boolean getPreviewing()
    {
      return this.previewing;
    }
    
    public boolean getFlashOn()
    {
      DebugLog.trace();
      return this.flashOn.booleanValue();
    }
    
    /**
     * Cancels autofocus, then applies infinity, continuous-video or continuous-picture focus
     * (first supported in that order). It then immediately restores the mode that was set before.
     * A null mode list throws after the cancel, and the exception is logged.
     */
    public void resetFocus()
    {
      try
      {
        this.camera.cancelAutoFocus();
        Camera.Parameters parameters = this.camera.getParameters();
        String focusMode = parameters.getFocusMode();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains("infinity"))
        {
          parameters.setFocusMode("infinity");
        }
        else if (focusModes.contains("continuous-video"))
        {
          parameters.setFocusMode("continuous-video");
        }
        else if (focusModes.contains("continuous-picture"))
        {
          parameters.setFocusMode("continuous-picture");
        }
        this.camera.setParameters(parameters);
        parameters.setFocusMode(focusMode);
        this.camera.setParameters(parameters);
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Opens a camera and applies parameters, doing nothing while one is already held.
     */
    public void openCamera()
    {
      DebugLog.trace();
      try
      {
        if (this.previewing.booleanValue()) {
          return;
        }
        this.findCameras();
        // With only a front camera, the front one is used; with only a back camera, the back one;
        // with neither, nothing opens. With both, useFrontCamera keeps its previous value, which
        // starts false.
        if ((this.frontCameraId >= 0) && (this.rearCameraId == -1)) {
          this.useFrontCamera = Boolean.valueOf(true);
        } else if ((this.frontCameraId == -1) && (this.rearCameraId >= 0)) {
          this.useFrontCamera = Boolean.valueOf(false);
        } else if ((this.frontCameraId == -1) && (this.rearCameraId == -1)) {
            return;
        }
        // Only the front path calls openFrontCamera. A failed front open, like the rear path,
        // falls through to Camera.open(), which opens the first back-facing camera.
        Boolean opened = Boolean.valueOf(this.useFrontCamera.booleanValue() ? this.openFrontCamera().booleanValue() : false);
        if (!opened.booleanValue())
        {
          int numTry = 0;
          this.camera = null;
          // Tries up to 10 times, sleeping one second after each failure, so this call can block
          // its thread for about ten seconds. After 10 failures the camera stays null and the
          // method returns with previewing still false.
          while (numTry < 10)
          {
            try
            {
              DebugLog.info("Opening camera");
              this.camera = Camera.open();
              break;
            }
            catch (Exception e)
            {
              DebugLog.warn("HSMLog", "Camera Open Fails = " + ++numTry);
              Thread.sleep(1000);
            }
          }
          if (this.camera == null) {
            return;
          }
          this.cameraId = this.rearCameraId;
        }
        this.previewing = Boolean.valueOf(true);
        // The first successful open runs the full configuration. Later opens, such as after
        // restartCamera, reapply the parameters that saveParameters kept.
        if (!this.parametersInitialized)
        {
          
            this.configureCamera();
            this.parametersInitialized = true;
        }
        else
        {
            this.applyParameters();
        }
      }
      catch (Exception e)
      {
        DebugLog.logException(e);
      }
    }
    
    /**
     * Releases the camera, which saves its parameters, and reopens it with those parameters.
     * CameraPreview calls this when the camera reports error 100.
     */
    public void restartCamera()
    {
      DebugLog.trace();
      this.releaseCamera();
      this.openCamera();
    }
    
    /**
     * Negative values are ignored. Because handleDecodeResult's counter is at least 1 when
     * compared, an interval of 0 or 1 starts an autofocus after every failed frame.
     */
    public void setDecodeInterval(int interval)
    {
      if (interval >= 0)
      {
        decodeInterval = interval;
      }
    }
   
    public void setPictureCallback(Camera.PictureCallback callback)
    {
      DebugLog.trace();
      this.pictureCallback = callback;
    }
  }
