/*
 * Base class for the app's dialogs. It fixes the no-title dialog style and offers helpers to style
 * a single-line edit field from a theme. Every show, including the dim and position variants, goes
 * through the overridden show(). Touches pass through an edit-text helper together with the
 * action-mode view remembered in onActionModeStarted.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import app.core2.ViewUtils;
import app.model2.Theme;
import app.ui.helpers.EditTextUtils;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import com.zenlaro.client.android.app.demo.R;

public abstract class BaseDialog extends Dialog {
    // The view of the current action mode, passed on to the touch handling
    private View actionModeHandle;
    public BaseDialog(Context context) {
        super(context, R.style.DialogThemeNoTitle);
    }

    protected void styleEditText(final EditText widget, int inputType, Theme theme) {
        ViewUtils.setBackgroundDrawable(widget, ViewFactory.createTextFieldStateDrawable(this.getContext(), theme.getMetrics(), true));
        ViewStyleHelper.applyTextStyleDefault(widget, theme.getBrush());
        widget.setLines(1);
        widget.setInputType(inputType);
        widget.setSelectAllOnFocus(true);
        widget.setMinimumHeight(UiDimens.buttonMinHeight);
    }
    
	/**
	 * dimAmount runs from 0 (no dimming) to 1 (fully dark), and gravity takes Gravity flags; the
	 * live attributes are edited before show() so the window appears with them.
	 */
	public void showWithDim(float dim, int gravity) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = dim;
		lp.gravity = gravity;
		show();
	}
    /**
     * With LEFT gravity, x = 20 places the window 20 px in from the left edge.
     */
    public void showWithDimAndPosition(float dim, int gravity, int x) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = dim;
        lp.gravity = gravity;
        lp.x = x;
        show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper's result is ignored, so every event still reaches the normal dispatch below.
        EditTextUtils.onDialogTouch(this, event, this.actionModeHandle);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);

        // Remember the view of this action mode for the touch handling
        this.actionModeHandle = EditTextUtils.findDialogActionMenu(mode, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DialogWindowHelper.applyWindowInsets(getWindow().getDecorView());
    }

    @Override
    public void show() {
        // Order matters: the first helper runs before the window is shown and the second right
        // after it.
        DialogWindowHelper.enableFullscreenLayout(this);
        super.show();
        DialogWindowHelper.clearLayoutNoLimits(this);
    }

}
