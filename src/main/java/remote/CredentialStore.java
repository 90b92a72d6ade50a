/*
 * Declares logout and reads of a sandbox path, refresh token and user id.
 */
package remote;

public interface CredentialStore {
    void logout() throws Exception;

    String getSandboxPath() throws Exception;

    String getRefreshToken() throws Exception;

    String getUserId() throws Exception;
}
