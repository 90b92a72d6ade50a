/*
 * Shows an error report and lets the user leave only through its OK button. `handleData` casts the
 * event to `ErrorInfo` and joins its source, detail, code, message and info lines into one text
 * block. It puts that text in a white-on-black `TextView` inside the content layout, then labels
 * and wires the OK button. The back key is consumed on both key down and key up. Pressing OK sends
 * code 252 and then finishes the host activity.
 */
package screen;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.events2.ChangeTracker;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ResultCallback2;
import app.layout.ErrorInfo;
import app.model2.Color2;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import event.EventInfo;

/**
 * Error screen -- shows error data.
 *
 */
public class ErrorScreen extends BaseScreen implements View.OnClickListener {
    /**
     * Assigned only in `handleData`; `onClick` compares the clicked view against it by identity,
     * so no click is acted on before the data has been bound.
     */
    private Button okButton;

    public ErrorScreen(EventOptions eventOptions, ErrorLog errorLog) {
        super(R.layout.error_screen, eventOptions, errorLog, null);
    }

    @Override
    public boolean hasChanges() {
        return true;
    }

    @Override
    public void bindData(Size2 parentSize) {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // Returns true only for the back key, which consumes its release. Every other key returns
        // false and is left to other handlers.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here as well as in `onKeyUp`, so neither half of a back press reaches
        // the base class. Other keys go through `super.onKeyDown`.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void handleEvent(ChangeTracker changeTracker, ResultCallback2 resultCallback) {
    }

    @Override
    public void cancelTasks() {
    }

    @Override
    protected void handleData(EventInfo eventInfo) {
        // The event must be an `ErrorInfo`; any other type makes this cast throw
        // `ClassCastException`.
        ErrorInfo data = (ErrorInfo) eventInfo;
        LinearLayout contentLayout = findView(R.id.ErrorScreenContentLayout, LinearLayout.class);

        // For example, source "S", detail "D", code 5, message "M" and one info line "I" give
        // "S\nD\n\nCode: 5\nM\n\nI\n". With zero info lines the loop adds nothing after the second
        // blank line.
        StringBuilder output = new StringBuilder();
        output.append(data.getSource() + "\n");
        output.append(data.getDetail() + "\n");
        output.append('\n');

        output.append("Code: " + data.getCode() + "\n");
        output.append(data.getMessage() + "\n");
        output.append('\n');

        int len = data.getInfoCount();
        for (int i = 0; i < len; i++) {
            output.append(data.getInfo(i) + "\n");
        }

        // A new `TextView` is created and appended on each call, so a second `handleData` call
        // adds a second report below the first.
        TextView tv = new TextView(getContext());
        tv.setBackgroundColor(ViewUtils.getColor(getContext(), android.R.color.white));
        final int color = ViewUtils.getColor(getContext(), android.R.color.black);
        ViewStyleHelper.applyTextStyleWithFallback(tv, Color2.OPAQUE_DEFAULT, color);
        tv.setText(output.toString());
        contentLayout.addView(tv);

        this.okButton = findView(R.id.ErrorScreenOkButton, Button.class);
        // The button label is the localizer's result for the key "command-ok".
        okButton.setText(ZenlaroClientProxy.getInstance().getLocalizer().strip("command-ok"));
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // `sendCode(252)` runs before `finish()`, so the code is dispatched while the host
        // activity is still alive.
        if (view == okButton) {
            view.requestFocus();
            view.requestFocusFromTouch();
            sendCode(252);
            ZenlaroClientProxy.getInstance().getHostActivity().finish();
        }
    }
}
