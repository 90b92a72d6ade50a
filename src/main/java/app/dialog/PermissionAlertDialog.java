/*
 * Shows a non-cancelable alert that explains missing permissions. OK passes the same permissions
 * and request code to ActivityCompat.requestPermissions, so the outcome arrives at the activity's
 * permission-result callback. Cancel reports the denial through the callback and closes the
 * dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import app.text2.TextCodec;
import app.core2.ZenlaroClientProxy;
import androidx.core.app.ActivityCompat;
import permission.PermissionCallback;

import com.zenlaro.client.android.app.demo.R;

/**
 * This class shows an alert permission dialog. If the user accepts, the permissions are
 * requested again.
 */

public class PermissionAlertDialog extends AlertDialog {

	public PermissionAlertDialog( final Activity activity, final String[] permissions, String msg, int requestCode,
			final PermissionCallback callback) {
		super(activity, R.style.PermissionAlertTheme);
		buildDialog( activity, permissions, msg, requestCode, callback);
	}

	private void buildDialog(final Activity activity, final String[] permissions, String msg, final int requestCode, final PermissionCallback callback) {
		setCancelable(false);
		TextCodec strings = ZenlaroClientProxy.getInstance().getLocalizer();
		String title = strings.strip("info-title");
		String okButtonLabel = strings.strip("command-ok");
		String cancelButtonLabel = strings.strip("command-cancel");
		// A null message falls back to the localized missing-permission text.
		String missingAppPermissionText = msg != null ? msg : strings
				.strip("missing-app-permission");
		this.setButton(BUTTON_POSITIVE, okButtonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// No explicit dismiss is needed, because AlertDialog closes itself after a button
				// click.
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			}
		});
		this.setButton(BUTTON_NEGATIVE, cancelButtonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				callback.permissionsDenied(permissions);
				dialog.dismiss();
			}
		});


		final int sdk = Build.VERSION.SDK_INT;
		// Below API 21 the single-argument getDrawable is used; from 21 on, the theme-aware
		// variant resolves theme attributes inside the icon.
		if(sdk < Build.VERSION_CODES.LOLLIPOP) {
			this.setIcon(getContext().getResources().getDrawable(R.drawable.i476));
		} else {
			this.setIcon(getContext().getResources().getDrawable(R.drawable.i476, getContext().getTheme()));
		}
		this.setMessage(missingAppPermissionText);
		this.setTitle(title);

	}
}
