/*
 * Adds to the proxy configuration a locked-now check and document, link and video settings.
 */
package app.quiz.model;

import app.model2.Color2;

public interface QuizLocked  extends QuizProxyConfig {


	public boolean isLockedNow();

	Object getCustomizationColors();
	String getDisplayUrl();
	String getDocumentUrl();
	Color2 getLinkLayout();
	boolean hasDocument();
	boolean isExternalDocument();
	boolean isLocalDocument();
	boolean isVideoStream();
	boolean isWebLink();
}
