/*
 * Runs one autofocus cycle off the calling thread: cancels any pending autofocus on the shared
 * camera, waits 10 ms, then starts autofocus without a callback, logging any failure.
 */
package camera;

import android.hardware.Camera;
import android.os.AsyncTask;

import app.log.DebugLog;

class AutoFocusTask extends AsyncTask<Void, Void, Void>
{
  private CameraManager2 cameraManager;
  
  public AutoFocusTask(CameraManager2 cameraManager)
  {
    this.cameraManager = cameraManager;
  }
  
  protected Void doInBackground(Void... params)
  {
    try
    {
        cameraManager.getCamera().cancelAutoFocus();
        Thread.sleep(10);

        cameraManager.getCamera().autoFocus((Camera.AutoFocusCallback)null);


    }
    catch (Exception e)
    {
        DebugLog.logException(e);
    }
    return null;
  }
}
