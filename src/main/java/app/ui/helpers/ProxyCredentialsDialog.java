package app.ui.helpers;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.dialog.ModalDialog;
import app.model2.Theme;
import app.text2.TextCodec;
import com.zenlaro.client.android.ui.commons.edittext.SecureEditText;

/**
 * Modal dialog that collects a proxy username and password in two stacked fields and reports the
 * outcome to a listener when a footer or header button is clicked.
 */
public class ProxyCredentialsDialog extends ModalDialog {

	/**
	 * May be null, in which case clicks only dismiss the dialog.
	 */
	private final ProxyCredentialsListener listener;
	
	private final EditText usernameField;
	private final EditText passwordField;

	public ProxyCredentialsDialog(String text, String title, ProxyCredentialsListener listener, Theme theme) {
		super(theme);
		this.listener = listener;

		setupHeader(null, text, true, theme);
		setupText(title, theme);

		TextCodec localizer = ZenlaroClientProxy.getInstance()
				.getLocalizer();

		TextView usernameLabel = new TextView(getContext());
		ViewStyleHelper.applyTextStyleDefault(usernameLabel, theme.getBrush());
		usernameLabel.setText(localizer.strip("options-proxy-username"));
		addContentView(usernameLabel);
		usernameLabel.requestFocus();

		usernameField = new SecureEditText(getContext());
		usernameField.setFilterTouchesWhenObscured(true);
		styleEditText(usernameField, InputType.TYPE_CLASS_TEXT, theme);
		addContentView(usernameField);

		TextView passwordLabel = new TextView(getContext());
		ViewStyleHelper.applyTextStyleDefault(passwordLabel, theme.getBrush());
		passwordLabel.setText(localizer.strip("password-text"));
		addContentView(passwordLabel);
		
		// Masked through the password input variation; both fields are SecureEditText instances.
		passwordField = new SecureEditText(getContext());
		styleEditText(passwordField, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, theme);
		addContentView(passwordField);

		// The footer receives a cancel label only when accessibility is enabled; otherwise null is
		// passed for it.
		String abortLabel = null;
		String cancelLabel = localizer.strip("command-cancel");
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			abortLabel = cancelLabel;
		}
		String okLabel = localizer.strip("command-ok");
		setupFooter(abortLabel, okLabel, theme);
	}

	@Override
	public void onClick(View view) {
		if (view != null && listener != null) {
			if (view.equals(cancelButton) || view.equals(headerCancelButton)) {
				listener.onCredentialsCancelled();
			} else if (view.equals(okButton)) {
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				listener.onCredentialsEntered(username, password);
			}
		}
		dismiss();
	}

}
