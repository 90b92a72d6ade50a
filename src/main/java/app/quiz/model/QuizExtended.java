/*
 * Adds to the proxy configuration a trusted flag, realm, password, document location flags and
 * reference, link text and colour, icons, message colour, activity and search bar settings.
 */
package app.quiz.model;

import app.model2.Color2;
import app.model2.ValueSource;

public interface QuizExtended extends QuizProxyConfig {
    boolean isTrusted();
    String getRealm();

	Object getAttribute(int index);
	String getDocumentReference();
	ValueSource getIcons();
	Color2 getLinkColor();
	String getLinkText();
	Color2 getMessageColor();
	String getPassword();
	boolean isActive();
	boolean isInternalDocument();
	boolean isLocalDocument();
	boolean isRemoteDocument();
	boolean isSearchAutoFocus();
	boolean isSearchBarEnabled();
}
