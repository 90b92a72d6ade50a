package app.ui.helpers;

/**
 * Receives the outcome of ProxyCredentialsDialog: credentials on OK, or onCredentialsCancelled on either cancel
 * button.
 */
public interface ProxyCredentialsListener {

	void onCredentialsEntered(String username, String password);

	void onCredentialsCancelled();

}
