/*
 * Shows the received `FormContext` in a non-cancelable `ImageDialog` instead of a layout; the
 * resource id is -1 and `getView` returns null. `handleData` posts a runnable that builds the
 * dialog from the form's fields and calls `showDialog`. The dialog reports back through
 * `onConfirm`, which dismisses it and sends 241, or `onCancel`, which dismisses it and sends 240.
 * `cancelTasks` cancels a showing dialog on the main thread.
 */
package screen;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.core2.ZenlaroClientProxy;
import app.events2.ChangeTracker;
import app.events3.EventOptions;
import app.events3.ErrorLog;
import app.events3.ResultCallback2;
import app.form4.FormContext;
import app.radio.ImageDialog;
import app.ui.helpers.Size2;
import event.EventInfo;

/**
 * Dialog screen -- shows the received form data in a non-cancelable dialog.
 *
 */
public class ProgressDialogScreen extends BaseScreen implements ImageDialog.ImageDialogCallback {

    private ImageDialog dialog;

    public ProgressDialogScreen(EventOptions eventOptions, ErrorLog errorLog) {
        super(-1, eventOptions, errorLog, null);
    }

    @Override
    public boolean hasChanges() {
        return true;
    }

    @Override
    public void bindData(Size2 parentSize) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void handleEvent(ChangeTracker changeTracker, ResultCallback2 resultCallback) {
    }

    @Override
    public void cancelTasks() {
        // The showing check runs on the calling thread, but `cancel()` is posted to the main
        // looper and so runs later on the UI thread.
        if (dialog != null && dialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Does nothing while `dialog` is still null. Otherwise it registers this screen as the
     * callback before showing, so the confirm and cancel results come back here.
     */
    private void showDialog() {
        if (dialog != null) {
            dialog.setCallback(this);
            // The width is capped at the proxy's bounded screen size, and the height wraps the
            // content.
            dialog.getWindow().setLayout(ZenlaroClientProxy.getInstance().getBoundedScreenSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Being non-cancelable, the dialog does not close on back or an outside touch; it only
            // closes through the confirm or cancel callbacks.
            dialog.setCancelable(false);
            dialog.show();
            dialog.enableKeys();
        }
    }

    @Override
    protected void handleData(EventInfo data) {
        if (!(data instanceof FormContext)) {
            failInvalidData(data);
        }

        final FormContext formContext = (FormContext) data;
        final String label = formContext.getLabel();
        final String hint = formContext.getHint();
        if (formContext.getMaxItems() == 1) {
            // `new Handler()` uses the calling thread's looper, so the dialog is created on a
            // later pass of that looper. Until then `dialog` stays null, and `cancelTasks` does
            // nothing.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    dialog = new ImageDialog(formContext.getMaxItems(), formContext.getTitle(), formContext.getMessageText(), label, hint, formContext);
                    showDialog();
                }
            });
        } else {
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    dialog = new ImageDialog(formContext.getMaxItems(), formContext.getTitle(), formContext.getMessageText(), label, hint, formContext);
                    showDialog();
                }
            });
        }
    }

    @Override
    protected View getView() {
        return null;
    }

    @Override
    public void onConfirm() {
        // `dismiss()` comes before `sendCode`, so the dialog is already closing when the code goes
        // out. Both callbacks assume `dialog` is set.
        dialog.dismiss();
        sendCode(241);
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
        sendCode(240);
    }
}
