/*
 * Requests Android runtime permissions for an activity and reports the outcome to a
 * PermissionCallback. Work happens only when the activity is a BaseActivity: a result callback is
 * installed on it, permissions already held are filtered out, and the rest are requested with code
 * 123. If none remain, allPermissionsGranted is called at once. The installed callback splits the
 * results into granted and denied, and when the system says a rationale should be shown for any
 * denied permission, a PermissionAlertDialog is shown instead of reporting the denial. For other
 * activities nothing is requested and the callback is never called.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core2.BaseActivity;
import app.dialog.PermissionAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class to allow for alert dialogs if required permission requests are denied.
 *
 */

public class PermissionRequester  {

    /**
     * The same code is used to send the request and to recognise its result, and results with
     * other codes are ignored.
     */
    private static final int PERMISSION_REQUEST = 123;

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static void requestPermissionsWithRationale(final String[] permissions, final Activity activity, final String rationale, final PermissionCallback callback) {
        if (activity instanceof BaseActivity) {
            ActivityCompat.OnRequestPermissionsResultCallback p = new ActivityCompat.OnRequestPermissionsResultCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                    switch (requestCode) {
                        case PERMISSION_REQUEST: {
                            // An empty result array produces no callback at all.
                            if (grantResults.length > 0) {
                                List<String> granted = new ArrayList<String>();
                                List<String> denied = new ArrayList<String>();
                                for (int i = 0; i < grantResults.length; i++) {
                                    // permissions and grantResults are read at the same index.
                                    String permission = permissions[i];
                                    boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                                    if (isGranted) {
                                        granted.add(permission);
                                    } else {
                                        denied.add(permission);
                                        // Some permission is not granted:
                                    }
                                }
                                String[] deniedArray = denied.toArray(new String[denied.size()]);

                                // Display rationale if necessary
                                boolean shouldShowRationale = false;
                                // The first denied permission that needs a rationale opens the
                                // dialog, which gets the whole denied list, and the search stops
                                // there.
                                for (String permission : denied) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                                        showRationaleDialog(deniedArray, activity, rationale, PERMISSION_REQUEST, callback);
                                        shouldShowRationale = true;
                                        break;
                                    }
                                }

                                // For example, two results that are both granted lead to
                                // allPermissionsGranted. One denied result without a rationale
                                // leads to permissionsDenied with that one name. When a rationale
                                // is shown, neither callback is called here.
                                if (granted.size() > 0 && denied.size() == 0) {
                                    callback.allPermissionsGranted();
                                }
                                if (denied.size() > 0 && !shouldShowRationale) {
                                    callback.permissionsDenied(deniedArray);
                                }
                            }
                        }
                    }
                }
            };
            ((BaseActivity) activity).setPermissionCallback(p);

            // Only request non-granted permissions
            List<String> permissionList = new ArrayList<String>();
            // For example, if fine location is already held, only coarse location is requested.
            for (String permission : permissions) {
                if(!isPermissionGranted(activity, permission)) {
                    permissionList.add(permission);
                }
            }
            String[] permissionListArray = permissionList.toArray(new String[permissionList.size()]);

            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionListArray, PERMISSION_REQUEST);
            } else {
                callback.allPermissionsGranted();
            }
        }
    }

    /**
     * Same as the rationale variant, with a null rationale passed through to the dialog.
     */
    public static void requestPermissions(String[] permissions, Activity activity, PermissionCallback callback) {
        requestPermissionsWithRationale(permissions, activity, null, callback);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void showRationaleDialog(final String[] permissions, final Activity activity, final String rationale, final int requestCode, final PermissionCallback callback) {
        // Posted through runOnUiThread so the dialog is created on the UI thread whichever thread
        // delivers the result.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PermissionAlertDialog dialog = new PermissionAlertDialog(activity, permissions, rationale, requestCode, callback);

                dialog.show();
            }
        });
    }

}
