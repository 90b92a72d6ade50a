/*
 * Shows the camera preview on a SurfaceView and feeds each preview frame to the barcode decoder.
 * surfaceCreated starts the preview, queues the shared buffer from CameraManager2 and registers
 * previewCallback. Each frame's luminance bytes are copied and decoded, results or a pause go to
 * OverlayManager, and the whole frame is also dispatched to overlays. handleDecodeResult counts
 * frames without a result and launches an AutoFocusTask when the count reaches the manager's
 * decode interval. surfaceChanged updates the display orientation, and surfaceDestroyed stops the
 * preview, releasing the camera only when keepOpen is false.
 */
package camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import app.log.DebugLog;
import app.scanner.OverlayManager;
import scanner.DecodeResult;

import com.honeywell.barcode.DecodeManager;

import java.nio.ByteBuffer;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback
{
  /**
   * Set when the preview starts and cleared only when stopPreview releases the camera.
   * previewCallback and handleDecodeResult do nothing while it is false.
   */
  private Boolean previewing = Boolean.valueOf(false);
  /**
   * Frames counted since the last autofocus launch or success, compared against
   * CameraManager2.getDecodeInterval.
   */
  private int frameCounter = 1;
  private CameraManager2 cameraManager = null;
  private DecodeManager decodeManager = null;
  private Context context = null;
  private SurfaceHolder surfaceHolder = null;



  /**
   * Receives frames through setPreviewCallbackWithBuffer, so each call consumes the one queued
   * buffer. The callback must queue it again for the next frame to arrive.
   */
  Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
  {


    public void onPreviewFrame(byte[] data, Camera camera)
    {
        try
        {
            if (previewing.booleanValue() && (data != null))
            {
                Camera.Size size = cameraManager.getCamera().getParameters().getPreviewSize();


                int width = size.width;
                int height = size.height;
                int frameLength = width * height;

                // An NV21 frame holds width*height luminance bytes plus half as many chroma bytes,
                // so a buffer no larger than the luminance plane does not match the configured
                // size. The frame is dropped with a toast, and the return also skips requeueing
                // the buffer.
                if (data.length <= frameLength)
                {



                    StringBuilder buffer = new StringBuilder();

                    buffer.append("Preview Size Is Not Valid!\r\n");
                    buffer.append("The set preview size is ");
                    buffer.append(width);
                    buffer.append("x");
                    buffer.append(height);
                    buffer.append("\r\n");
                    buffer.append("The image returned is ");
                    buffer.append(data.length);
                    buffer.append("bytes but should be at least ");
                    buffer.append(frameLength);

                    Toast.makeText(context, buffer.toString(), Toast.LENGTH_LONG).show();

                    return;
                }

                // decode only the luminance plane
                byte[] frameCopy = new byte[frameLength];
                // Copies only the first width*height bytes, the luminance plane, so the decoder
                // keeps its own array while data goes back into the camera's queue.
                System.arraycopy(data, 0, frameCopy, 0, frameLength);
                // The row stride argument is the width because the luminance rows are packed
                // without padding.
                decodeFrame(frameCopy, width, height, width);


                // Overlays receive the whole frame, chroma included, before the buffer is
                // requeued.
                OverlayManager.dispatchFrame(data, width, height);


            }


            // Requeues the shared buffer. When previewing is false, no buffer is queued and no
            // further frames arrive.
            if (previewing.booleanValue())
            {
              cameraManager.getCamera().addCallbackBuffer(cameraManager.previewBuffer);
            }

        }
        catch (Exception e)
        {
            DebugLog.logException(e);
        }
    }
  };




  /**
   * Logs every camera error. Code 100 triggers restartCamera, which releases and reopens the
   * camera with its saved parameters.
   */
  Camera.ErrorCallback errorCallback = new Camera.ErrorCallback()
  {
    public void onError(int error, Camera camera)
    {
        DebugLog.error("ERROR: " + error);
      if (error == 100){
          cameraManager.restartCamera();
        }
    }
  };

  
  public CameraPreview(Context context)
  {
    super(context);
    this.context = context;
    init();
  }
  
  /**
   * Queues the buffer before setPreviewCallbackWithBuffer so the first frame has a buffer to fill.
   * Both steps, and starting the overlays, run only when the preview actually started.
   */
  private void setupPreviewCallback()
  {
    DebugLog.trace();
    try {
        if (startCameraPreview(surfaceHolder).booleanValue()) {
            OverlayManager.startAll();
          cameraManager.getCamera().addCallbackBuffer(cameraManager.previewBuffer);
          cameraManager.getCamera().setPreviewCallbackWithBuffer(previewCallback);
        }
    }
    catch (Exception e) {
        DebugLog.logException(e);
    }
  }

  /**
   * Synchronized because both the preview callback and onPictureTaken feed frames here. The frame
   * is recorded as lastFrame before decoding, and as resultFrame only when at least one result
   * comes back.
   */
  private synchronized void decodeFrame(byte[] data, int width, int height, int rotation)
  {
    try
    {
        cameraManager.setLastFrame(data, width, height, rotation);
        
        DecodeResult[] results = this.decodeManager.decodeImage(data, width, height,
                        rotation);
        if (results.length > 0)
        {
          cameraManager.setResultFrame(data, width, height, rotation);
          OverlayManager.dispatchResults(results);
          handleDecodeResult(true);
        }
        else
        {
          OverlayManager.dispatchPause();
          handleDecodeResult(false);
        }
    }
    catch (Exception e)
    {
        DebugLog.logException(e);
    }
  }

  /**
   * Stops overlays, then, if the manager holds a camera, resets focus and stops the preview.
   * Releasing the camera and clearing previewing happen only when keepOpen is false, so with the
   * default the handle stays open after the surface is destroyed.
   */
  private void stopPreview()
  {
    DebugLog.trace();
    try
    {
        OverlayManager.stopAll();
        if (cameraManager.getPreviewing()){
          cameraManager.resetFocus();
          // The preview is left running when the model string is C771.
          if (!android.os.Build.MODEL.equals("C771")){
            cameraManager.getCamera().stopPreview();
          }
          if (cameraManager.keepOpen == false){
            previewing = false;
            cameraManager.releaseCamera();
          }
        }
    }
    catch (Exception e)
    {
        DebugLog.logException(e);
    }
  }

  /**
   * Returns without counting while previewing is false, autofocus is off or a focus cycle is busy,
   * so those frames leave the counter unchanged.
   */
  private void handleDecodeResult(boolean successfulDecode)
  {
    try
    {
        if (!this.previewing.booleanValue()) {
          return;
        }
        if (!cameraManager.autoFocusEnabled) {
          return;
        }
        if (cameraManager.focusBusy) {
          return;
        }
        // The count restarts at 1 after a success or while decodeManager.isDecoderActive() is false. With the
        // default interval of 8, eight failures in a row after an autofocus start the next one.
        if (!this.decodeManager.isDecoderActive() || successfulDecode) {
          frameCounter = 0;
        }
        this.frameCounter += 1;
        // trigger a new autofocus after enough frames without a result
        if (this.frameCounter >= cameraManager.getDecodeInterval())
        {
          // A successful frame's count is 1, which reaches the interval only when it is 0 or 1.
          // This check keeps such frames from starting an autofocus. The task runs asynchronously
          // while counting restarts from 0.
          if (!successfulDecode)
          {
            this.frameCounter = 0;
            new AutoFocusTask(cameraManager).execute(new Void[0]);
          }
        }
    }
    catch (Exception e)
    {
        DebugLog.logException(e);
    }
  }
  
  /**
   * Marks previewing, installs the error callback, attaches the surface and starts the preview.
   * Returns false, after logging, if any step throws.
   */
  private Boolean startCameraPreview(SurfaceHolder holder)
  {
    DebugLog.trace();
    try
    {
        this.previewing = Boolean.valueOf(true);
        cameraManager.getCamera().setErrorCallback(this.errorCallback);

        cameraManager.getCamera().setPreviewDisplay(holder);
        cameraManager.setPictureCallback(this);

        cameraManager.getCamera().startPreview();


    }
    catch (Exception e)
    {
        DebugLog.logException(e);
        return Boolean.valueOf(false);
    }
    return Boolean.valueOf(true);
  }
  
  /**
   * Takes the shared manager and decoder, and registers this view as the surface callback so that
   * surfaceCreated starts the preview.
   */
  private void init()
  {
    DebugLog.trace();   
    try
    {
        cameraManager = CameraManager2.getInstance(context);
        this.decodeManager = DecodeManager.getInstance(context);
        
        // The camera was already opened by the CameraManager2 constructor. It is opened here only
        // when stopPreview releases it.
        if (cameraManager.keepOpen == false){
          cameraManager.openCamera();
        }
        
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(3);
    }
    catch (Exception e)
    {
        DebugLog.logException(e);
    }
  }
  
  /**
   * Decodes the JPEG from a still capture into a bitmap and builds a one-byte-per-pixel image from
   * it for decodeFrame. It then restarts the preview, which the camera stops after a capture.
   */
  @TargetApi(value=12)
  public void onPictureTaken(byte[] data, Camera camera)
  {


      Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

      ByteBuffer pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());

      bitmap.copyPixelsToBuffer(pixelBuffer);

      byte[] pixels = pixelBuffer.array();

      byte[] bytes = new byte[bitmap.getWidth() * bitmap.getHeight()];


      // take one channel byte of every 4-byte pixel
      for (int i = 0, p = 2; i < bytes.length; i++, p += 4){


          // p starts at 2 and steps by 4, so pixel i contributes byte 4*i+2. This relies on the
          // bitmap using 4 bytes per pixel.
          bytes[i] = pixels[p];

      }

        decodeFrame(bytes, bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getWidth());



    camera.startPreview();
  }
  
  /**
   * Reapplies the camera's display orientation from the current screen rotation whenever the
   * surface changes. The format and new size are not used.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
      DebugLog.trace();
    WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
    cameraManager.setScreenRotation(
      wm.getDefaultDisplay().getRotation());
  }
  
  /**
   * Keeps the holder for startCameraPreview, which attaches the camera preview to it.
   */
  public void surfaceCreated(SurfaceHolder holder)
  {
    this.surfaceHolder = holder;
    setupPreviewCallback();
  }
  
  public void surfaceDestroyed(SurfaceHolder holder)
  {
      stopPreview();
  }
}
