/*
 * Builds an alert with a fixed English title and message and a single negative button. All content
 * is set in the constructor, so the dialog is complete before show() is called.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.zenlaro.client.android.app.demo.R;

/**
 * This class shows an error dialog for rooted or emulated devices. Its only button exits the
 * application.
 */

public class RootWarningDialog extends AlertDialog {

	public RootWarningDialog(Context context) {
		super(context, R.style.PermissionAlertTheme);
		buildContent();
	}

	private android.graphics.drawable.Drawable loadIcon() {
		int sdk = android.os.Build.VERSION.SDK_INT;
		// Chooses between the plain getDrawable and the theme-aware variant by API level, since
		// the latter exists only from API 21.
		return sdk < Build.VERSION_CODES.LOLLIPOP
				? getContext().getResources().getDrawable(R.drawable.i477)
				: getContext().getResources().getDrawable(R.drawable.i477, getContext().getTheme());
	}

    private void buildContent() {
        // Back and outside touches cannot close it, which leaves the exit button as the only way
        // out.
        setCancelable(false);
        addExitButton();
        applyIcon();
        this.setMessage( "It seems that your device has been rooted or emulated. \n\nOperating system of the " +
			"rooted or emulated device can be modified to provide privileged access and expose it to potential malware " +
			"threats. \n\nFieldmate application cannot run on this device, as it could compromise the security of your data."
        );
        this.setTitle("ERROR");
    }

	private void addExitButton() {
		this.setButton(BUTTON_NEGATIVE, "EXIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				// Dismisses first, then ends the whole process with status 0; nothing after
				// System.exit runs.
				System.exit(0);
            }
        });
	}

	private void applyIcon() {
		this.setIcon(loadIcon());
	}
}
