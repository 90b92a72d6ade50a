/*
 * Turns the asynchronous permission request into a blocking call. requestPermissionsAndWait starts
 * the request with the waiter itself as callback, then polls the done flag every 50 ms until
 * either callback sets it. The flags are volatile so the polling thread sees writes made on the
 * callback's thread, and granted is written before done. The call returns only after one of the
 * callbacks runs, and interrupts are ignored.
 */
package permission;

import android.app.Activity;

/**
 * This is a helper class to ease the pain of blocking until the permission request dialog is answered.
 *
 */

public class PermissionWaiter implements PermissionCallback {
    private volatile boolean done = false;
    private volatile boolean granted = false;

    private PermissionWaiter() {}

    public static boolean requestPermissionsAndWait(String[] permissions, Activity activity) {
        PermissionWaiter waiter = new PermissionWaiter();
        // When every permission is already granted, the callback fires inside this call, so the
        // loop ends on its first check.
        waiter.startRequest(permissions, activity);
        while(!waiter.done) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
        return waiter.granted;
    }

    private void startRequest(String[] permissions, Activity activity) {
        PermissionRequester.requestPermissions(permissions, activity, this);
    }

    @Override
    public void allPermissionsGranted() {
        granted = true;
        done = true;
    }

    @Override
    public void permissionsDenied(String[] permissions) {
        granted = false;
        done = true;
    }
}
