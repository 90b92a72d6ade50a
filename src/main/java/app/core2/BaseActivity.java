package app.core2;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the client's activities: hands permission results and activity results on to the
 * listener that asked for them (PermissionRequester, LocationSettingsChecker) and wraps the
 * context so that the custom fonts are applied to inflated views.
 */
public class BaseActivity extends AppCompatActivity {

    private ActivityCompat.OnRequestPermissionsResultCallback permissionCallback;

    private PreferenceManager.OnActivityResultListener resultListener;

    public void setPermissionCallback(ActivityCompat.OnRequestPermissionsResultCallback callback) {
        this.permissionCallback = callback;
    }

    public void setResultListener(PreferenceManager.OnActivityResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback != null) {
            permissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
