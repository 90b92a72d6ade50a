package app.ui.helpers;

/**
 * Receives the outcome of ProxyCredentialsDialog: credentials on OK, or onCancel2 on either cancel
 * button.
 */
public interface ProxyCredentialsListener {

	void onCredentialsEntered(String username, String password);

	void onCancel2();

}
