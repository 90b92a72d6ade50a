/*
 * Menu entry for a single synevel that also carries the DataStore holding its values. The second
 * constructor adds a voice command and an icon override. Neither constructor stores the int
 * parameter named unused.
 */
package app.menu.model;

public class PreparedSynevel extends PreparedEntry
{
	private final DataStore store;
	
	public PreparedSynevel(final int muid, final String name, final String subtext, final String hotkey, final byte icon, final long priority, final int unused, final DataStore dataStore, final String spokenName, final boolean useNameAsVoiceCommand) {
		// data holds the synevel number as an Integer. id is null, so formatName never appends an
		// id. The icon byte is offset by 228, so 5 gives 233.
		super(new Integer(muid), name, subtext, null, hotkey, (short)(icon + 228), priority, null, null, spokenName, useNameAsVoiceCommand);
		this.store = dataStore;
	}
	
	/**
	 * May be null; PreparedSynevelWithFlags always passes no store.
	 */
	public DataStore getStore() {
		return this.store;
	}
	
	@Override
	public String toString() {
		return "PreparedSynevel=[name=" + this.name + "; subtext=" + this.subtext + "; key=" + this.data + "; hotkey=" + this.hotkey + "; icon=" + this.icon + "; priority=" + this.priority + "; voiceCommand=" + this.spokenName + "; useNameAsVoiceCommand=" + this.useNameAsVoiceCommand + "]";
	}
	
	public PreparedSynevel(final int muid, final String name, final String subtext, final String hotkey, final byte icon, final long priority, final int unused, final DataStore dataStore, final String voiceCommand, final Short iconOverride, final String spokenName, final boolean useNameAsVoiceCommand) {
		super(new Integer(muid), name, subtext, null, hotkey, (short)(icon + 228), priority, voiceCommand, iconOverride, spokenName, useNameAsVoiceCommand);
		this.store = dataStore;
	}
}
