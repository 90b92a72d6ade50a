/*
 * Static helpers that put a dialog window into a non-focusable layout with the default system UI
 * flags, and later make it focusable again. enableFullscreenLayout sets FLAG_NOT_FOCUSABLE,
 * applies the flags and reapplies them whenever the fullscreen flag is reported cleared;
 * clearLayoutNoLimits clears FLAG_NOT_FOCUSABLE again.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;

public class DialogWindowHelper
{
	public static void applyWindowInsets(View targetView)
	{
		ViewStyleHelper.addSystemUiFlags(targetView, UiDimens.flagsDefault);
	}

	public static void clearLayoutNoLimits(Dialog dialog)
	{
		if( dialog == null )
		{
			return;
		}
		Window window = dialog.getWindow();
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && window != null )
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	public static void enableFullscreenLayout(Dialog dialog)
	{
		// Null dialogs and devices older than KitKat are left untouched.
		if( dialog == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			return;
		}
		Window window = dialog.getWindow();
		final View targetView = dialog.getWindow().getDecorView();
		if( window == null || targetView == null )
		{
			return;
		}
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		applyWindowInsets(targetView);
		targetView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int status)
					{
						// Bit test: the flags are reapplied only once SYSTEM_UI_FLAG_FULLSCREEN is
						// no longer set.
						if( (status & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 )
						{
							applyWindowInsets(targetView);
						}
					}

				});
	}
}
