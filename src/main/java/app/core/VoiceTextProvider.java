/*
 * Declares one lookup that turns a voice-command id into its phrase.
 */
package app.core;

public interface VoiceTextProvider
{

	public String getVoiceCommand(String template);

}
