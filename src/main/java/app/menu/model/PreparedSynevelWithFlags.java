/*
 * Synevel entry that carries a CategoryFlags snapshot in place of a DataStore; it passes null as
 * the store, so getStore returns null.
 */
package app.menu.model;

public class PreparedSynevelWithFlags extends PreparedSynevel
{
	private final CategoryFlags flags;
	
	public CategoryFlags getFlags() {
		return this.flags;
	}
	
	public PreparedSynevelWithFlags(final int muid, final String name, final String subtext, final String hotkey, final byte icon, final long priority, final int unused, final CategoryFlags flags, final String spokenName, final boolean useNameAsVoiceCommand) {
		super(muid, name, subtext, hotkey, icon, priority, unused, null, spokenName, useNameAsVoiceCommand);
		this.flags = flags;
	}
}
