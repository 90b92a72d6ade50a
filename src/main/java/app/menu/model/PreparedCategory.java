/*
 * Menu entry for a category: the name is both its data and its display name, and the icon byte is
 * offset by 228. The count is passed as the entry's id, so formatName(true) shows it in
 * parentheses, as in "Tools (4)". The shorter constructor leaves the voice command and the icon
 * override null.
 */
package app.menu.model;

public class PreparedCategory extends PreparedEntry
{
	public PreparedCategory(final String name, final String subtext, final String hotkey, final byte icon, final Integer count, final long priority, final String spokenName, final boolean useNameAsVoiceCommand) {
		super(name, name, subtext, count, hotkey, (short)(icon + 228), priority, null, null, spokenName, useNameAsVoiceCommand);
	}
	
	@Override
	public String toString() {
		return "PreparedCategory=[name=" + this.name + "; subtext=" + this.subtext + "; hotkey=" + this.hotkey + "; icon=" + this.icon + "; priority=" + this.priority + "; voiceCommand=" + this.spokenName + "; useNameAsVoiceCommand=" + this.useNameAsVoiceCommand + "]";
	}
	
	public PreparedCategory(final String name, final String subtext, final String hotkey, final byte icon, final Integer count, final long priority, final String voiceCommand, final Short iconOverride, final String spokenName, final boolean useNameAsVoiceCommand) {
		super(name, name, subtext, count, hotkey, (short)(icon + 228), priority, voiceCommand, iconOverride, spokenName, useNameAsVoiceCommand);
	}
}
