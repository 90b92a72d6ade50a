package app.menu.model;

public class PreparedIdEntry extends PreparedEntry
{
	public PreparedIdEntry(final String name, final String subtext, final short icon, final short priority, final int code, final String spokenName, final boolean useNameAsVoiceCommand) {
		// The icon is used as given, with no 228 offset. The priority is the short priority widened, and
		// data is code boxed.
		super(new Integer(code), name, subtext, null, null, icon, priority, null, null, spokenName, useNameAsVoiceCommand);
	}
}
