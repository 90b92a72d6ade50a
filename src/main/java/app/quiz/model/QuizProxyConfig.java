/*
 * Proxy configuration for FormViewOptions: host, user, enabled, auth, strict, secure and
 * persistent flags, a TransferRequest and a colour; QuizExtended and QuizLocked build on it.
 */
package app.quiz.model;

import app.form4.FormViewOptions;

import app.model2.Color2;

import transfer.TransferRequest;

public interface QuizProxyConfig extends FormViewOptions {
	public String getProxyHost();
	public String getProxyUser(); 
	public boolean isProxyEnabled();
	public boolean isAuthRequired();
	public boolean isStrict();
	public boolean isSecure();
	public boolean isPersistent();
	public TransferRequest getProxySettings();
	public Color2 getColorValue();

}
