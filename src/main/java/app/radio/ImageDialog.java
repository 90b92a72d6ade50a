/*
 * Shows a modal dialog with an icon header, a message and one or two footer buttons, and reports
 * button and key presses to an ImageDialogCallback. An action group of 1 selects single-action
 * mode, which uses the single-action icon and only the left label. Key handling is attached only
 * through enableKeys, which installs it 200 ms later.
 */
package app.radio;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import app.dialog.ModalDialog;
import app.model2.Provider;
import app.model2.Theme;

public class ImageDialog extends ModalDialog implements DialogInterface.OnKeyListener {
    private boolean singleAction;
    private ImageDialogCallback callback;

    public ImageDialog(int actionGroup, String text, String actionText, String leftLabel, String rightLabel,
                       Theme theme) {
        super(theme);
        singleAction = actionGroup == 1;
        Provider resource = theme.getProvider();

        if (singleAction) {
            Bitmap singlebutton = (Bitmap) resource.getSingleActionIcon();
            setupHeader(singlebutton, text, false, theme);
        } else {
            Bitmap multibutton = (Bitmap) resource.getMultiActionIcon();
            setupHeader(multibutton, text, false, theme);
        }
        setupText(actionText, theme);
        if (singleAction) {
            setupFooter(null, leftLabel, theme);
        } else {
            setupFooter(leftLabel, rightLabel, theme);
        }
    }

    /**
     * cancelButton always reports onConfirm. okButton reports onConfirm in single-action mode and
     * onCancel otherwise. Nothing happens while no callback is set.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(cancelButton)) {
            if (callback != null) {
                callback.onConfirm();
            }
        } else if (v.equals(okButton)) {
            if (callback != null) {
                if (singleAction) {
                    callback.onConfirm();
                } else {
                    callback.onCancel();
                }
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Both key-down and key-up return true, so these keys are consumed entirely, but
                // the callback runs only on key-up and after a 200 ms delay. Back and Escape
                // report onConfirm, and Enter reports onCancel.
                if (event.getAction() == KeyEvent.ACTION_UP) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfirm();
                    }
                }, 200);
                return true;
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_UP) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancel();
                    }
                }, 200);
                return true;
            default:
                return false;
        }
    }

    /**
     * Until the delayed task runs, key events are not routed to onKey.
     */
    public void enableKeys() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setOnKeyListener(ImageDialog.this);
            }
        }, 200);
    }

    public void setCallback(ImageDialogCallback callback) {
        this.callback = callback;
    }

    public interface ImageDialogCallback {
        void onConfirm();

        void onCancel();
    }
}
