/*
 * Shows a toast built from custom_toast_layout with its text styled by a Color2 brush. A static
 * field keeps the latest toast, so each showMessage cancels the previous one before showing the
 * next.
 */
package app.radio;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlaro.client.android.app.demo.R;

import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import screen.ScreenManager;

/**
 * Custom toast with little more design
 */
public class MessageToast extends Toast {

    /**
     * Shared across all callers; only the most recently shown toast is tracked.
     */
    private static MessageToast current;

    private MessageToast(Context context, String message, Color2 brush) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.custom_toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.CustomToastText);
        ViewStyleHelper.applyTextViewStyleAligned(text, brush, (byte) 2);
        text.setText(message);
        setView(layout);

    }

    /**
     * Does nothing when no toast is tracked.
     */
    public static void cancelCurrent() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    public static void showMessage(Context ctx, String msg, Color2 brush, int displayDuration) {

        cancelCurrent();
        current = new MessageToast(ctx, msg, brush);
        current.setDuration(displayDuration);
        // The toast is centered, then moved right by half of ScreenManager.sideBarWidth.
        current.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, ScreenManager.sideBarWidth / 2, 0);
        current.show();
    }
}
