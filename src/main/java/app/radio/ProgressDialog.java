/*
 * Builds a dialog holding a circular progress indicator, a message of up to 10 lines and a cancel
 * button that is kept only when an OnCancelListener is given. showProgress creates the dialog,
 * sizes its window, makes it cancelable only with a listener, shows it and returns it for later
 * updateMessage or dismiss calls. Clicking the button calls cancel(), which runs the listener
 * through the standard Dialog cancel path.
 */
package app.radio;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.dialog.BaseDialog;
import app.dialog.MaxWidthLinearLayout;
import app.layout.Slice;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Theme;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

/**
 * Dialog showing a progress indicator with a message and an optional cancel button.
 */
public class ProgressDialog extends BaseDialog implements View.OnClickListener {

    private final Button cancelButton;
    private final TextView titleView;

    private ProgressDialog(String message, String buttonLabel, DialogInterface.OnCancelListener cancelAction,
                           Theme theme) {
        super(ZenlaroClientProxy.getInstance().getActivity());

        Metrics metrics = theme.getMetrics();
        LayoutInflater inflater = ZenlaroClientProxy.getInstance().getLayoutInflater();

        View outerLayout = inflater.inflate(R.layout.custom_progress_dialog, null);

        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.makeAccessible(outerLayout);
        }

        outerLayout.setBackgroundColor(theme.getMetrics().getStride());

        cancelButton = (Button) outerLayout.findViewById(R.id.CustomProgressDialogCancelButton);

        // With a listener the button is styled, labelled and wired to onClick. Without one it is
        // removed from the inflated root, which the cast requires to be a LinearLayout.
        final boolean isCancelable = cancelAction != null;
        if (isCancelable) {
            setOnCancelListener(cancelAction);
            Slice border = theme.getCancelButtonSlice();
            ViewStyleHelper.applyButtonStyle(cancelButton, border.getMode(), border.getOffsets(), border.getKind(),
                (byte) 2, border.getCount());
            cancelButton.setText(StringUtil.toStringOptionalUpper(buttonLabel, theme.isButtonTextUppercase()));
            cancelButton.setOnClickListener(this);
            if (AccessibilityHelper.isAccessibilityEnabled()) {
                AccessibilityHelper.setAccessible(cancelButton, false, false);
            }
        } else {
            // Without a cancel action the cancel button is not shown
            ((LinearLayout)outerLayout).removeView(cancelButton);
        }

        CircularProgressView progressView = (CircularProgressView) outerLayout.findViewById(R.id.progress_view);
        progressView.setColor(metrics.getOffsetY());

        titleView = (TextView) outerLayout.findViewById(R.id.CustomProgressDialogTitle);
        titleView.setText(message);
        // Messages longer than 10 lines are cut off with an ellipsis at the end.
        titleView.setMaxLines(10);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        ViewStyleHelper.applyTextStyleDefault(titleView,
            theme.getTextBrush());

        // The dialog content is hosted in a MaxWidthLinearLayout built with the bounded screen
        // size from ZenlaroClientProxy.
        LinearLayout innerLayout = new MaxWidthLinearLayout(getContext(),
                ZenlaroClientProxy.getInstance().getBoundedScreenSize());
        innerLayout.addView(outerLayout);
        setContentView(innerLayout);

        // Ignore touches while the window is obscured by another window
        innerLayout.setFilterTouchesWhenObscured(true);
    }

    public static ProgressDialog showProgress(String message, String buttonLabel,
                                              DialogInterface.OnCancelListener cancelAction, Theme theme) {
        ProgressDialog progressDialog = new ProgressDialog(message, buttonLabel, cancelAction, theme);
        // The window is set to wrap its content before show, so the dialog takes the size of the
        // layout.
        progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Without a listener the dialog cannot be cancelled with Back or an outside touch.
        progressDialog.setCancelable(cancelAction != null);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * A null theme or a null text brush changes only the text and keeps the current style.
     */
    public void updateMessage(String message, Theme theme) {
        titleView.setText(message);

        if (theme != null) {
            final Color2 brush = theme.getTextBrush();
            if (brush != null) {
                ViewStyleHelper.applyTextStyleDefault(titleView, brush);
            }
        }

        titleView.invalidate();
    }

    @Override
    public void onClick(View view) {
        // The button is the only view wired to this listener; cancel() invokes the
        // OnCancelListener and dismisses the dialog.
        if (view != null && view.equals(cancelButton))
            cancel();
    }
}
