/*
 * Shows a themed modal dialog with an image, title, message and one button, and dismisses it when
 * that button is clicked.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.view.View;

import app.model2.Theme;

public class CloseableDialog extends ModalDialog {

    public CloseableDialog(Bitmap image, String title, String message, boolean cancelable, String buttonText,
                           Theme theme) {
        super(theme);
        // The fourth argument is always false here; the caller's cancelable value is applied
        // afterwards through setCancelable.
        setupDialog(image, title, message, false, buttonText, theme);
        setCancelable(cancelable);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(okButton)) {
            dismiss();
        }
    }
}
