package app.dialog2;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import accessibility.AccessibilityHelper;
import app.model2.Theme;
import app.ui.helpers.ViewStyleHelper;
import com.zenlaro.client.android.ui.commons.edittext.SecureEditText;
import options.DetailOption;

/**
 * Asks for one masked text value for a DetailOption. On OK with a listener present, the text is
 * stored as the option's hint and the option is reported; any click closes the dialog.
 */
public class TextInputDialog extends BaseDialog {

	private final DetailOption input;
	private final EditText editText;

	public TextInputDialog(DetailOption input, ItemSelectListener listener, Theme theme) {
		super(listener, theme);
		this.input = input;

		setupHeader(null, input.getTitle(), true, theme);
		setupText(input.getSummary(), theme);

		this.editText = new SecureEditText(this.getContext());
		// The password variation masks the input as it is typed.
		styleEditText(this.editText, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, theme);
		ViewStyleHelper.setImeAction(this.editText, EditorInfo.IME_ACTION_DONE);
		addContentView(this.editText);

		String note = input.getNote();
		setupFooter(AccessibilityHelper.isAccessibilityEnabled() ? note : null, input.getLink(), theme);
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setAccessible(this.editText, true, false);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.equals(this.okButton) && null != this.listener) {
			// The entered text is stored through setHint, not setText.
			this.input.setHint(this.editText.getText().toString());
			this.listener.onItemSelected(this.input);
		}

		// Runs for every click, so cancelling also just closes without touching the option.
		this.dismiss();
	}
}
