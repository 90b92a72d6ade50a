/*
 * Asks for one line of plain text for an EditableOption. On OK, the text is stored with setText
 * and the option is passed to the listener; any click closes the dialog.
 */
package app.dialog2;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import accessibility.AccessibilityHelper;
import app.model2.Theme;
import app.ui.helpers.ViewStyleHelper;
import com.zenlaro.client.android.ui.commons.edittext.SecureEditText;
import options.EditableOption;

public class SingleInputDialog extends BaseDialog {

	private final EditableOption input;
	private final EditText editText;

	public SingleInputDialog(EditableOption input, ItemSelectListener listener, Theme theme) {
		super(listener, theme);
		this.input = input;

		setupHeader(null, input.getTitle(), true, theme);
		setupText(input.getHeading(), theme);

		// The field starts empty; the option's current text is not filled in.
		this.editText = new SecureEditText(this.getContext());
		styleEditText(this.editText, InputType.TYPE_CLASS_TEXT, theme);
		ViewStyleHelper.setImeAction(this.editText, EditorInfo.IME_ACTION_DONE);
		this.addContentView(this.editText);

		String note = input.getNote();
		// The note reaches the footer only when accessibility is on.
		setupFooter(AccessibilityHelper.isAccessibilityEnabled() ? note : null, input.getLink(), theme);
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setAccessible(this.editText, true, false);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null && view.equals(this.okButton)) {
			// Without a listener the option is left unchanged, even on OK.
			if (null != this.listener) {
				this.input.setText(this.editText.getText().toString());
				this.listener.onItemSelected(this.input);
			}
		}
		this.dismiss();
	}
}
