/*
 * A text view that cannot take focus and, once a listener is set, reports its current text on each
 * click.
 */
package app.base.label;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.radio.SelectionListener;
import app.ui.style.UiDimens;

public class ValueTextView extends TextView {
	public ValueTextView(Context ctx) {
		super(ctx);

		setFocusable(false);
		setFocusableInTouchMode(false);
		// The minimum height matches the button height, so value rows line up with button rows.
		setMinimumHeight(UiDimens.buttonMinHeight);
	}

	public void setValueChangeListener(final SelectionListener listener) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read when the click happens, so the listener gets the latest value
				// and not the one shown when the listener was set.
				listener.onItemSelected(v, getText().toString());
			}
		});
	}
}
