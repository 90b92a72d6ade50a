/*
 * Base for modal dialogs that report a confirmed option through a shared ItemSelectListener and
 * can be shown at a fixed width. The key handler turns the two handled keys into delayed clicks on
 * the focused view.
 */
package app.dialog2;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.ModalDialog;
import app.model2.Theme;
import app.ui.helpers.KeyboardHelper;

public abstract class BaseDialog extends ModalDialog implements View.OnKeyListener {

	protected ItemSelectListener listener;

	public BaseDialog(ItemSelectListener listener, Theme theme) {
		super(theme);
		this.listener = listener;
	}

	public void showWithWidth(int width) {
		// The width must be set before show; the height wraps the content.
		this.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.show();
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		switch (keyCode) {
			case 23: // D-Pad center
			case 62: // Space
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					KeyboardHelper.performClickDelayed(view);
				}
				// Both down and up events are consumed, but the click fires only on down, so one
				// press gives one click.
				return true;

			default:
				return false;
		}
	}
}
