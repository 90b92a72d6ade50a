package app.menu.model;

public class PreparedSynevel extends PreparedEntry
{
	private final DataStore store;
	
	public PreparedSynevel(final int n, final String s, final String s2, final String s3, final byte b, final long n2, final int n3, final DataStore dataStore, final String s4, final boolean b2) {
		// data holds the synevel number as an Integer. id2 is null, so formatName never appends an
		// id. The icon byte is offset by 228, so 5 gives 233.
		super(new Integer(n), s, s2, null, s3, (short)(b + 228), n2, null, null, s4, b2);
		this.store = dataStore;
	}
	
	public DataStore getStore() {
		return this.store;
	}
	
	@Override
	public String toString() {
		return "PreparedSynevel=[name=" + this.name + "; subtext=" + this.subtext + "; key=" + this.data + "; hotkey=" + this.hotkey + "; icon=" + this.icon + "; priority=" + this.priority + "; voiceCommand=" + this.spokenName + "; useNameAsVoiceCommand=" + this.useNameAsVoiceCommand + "]";
	}
	
	public PreparedSynevel(final int n, final String s, final String s2, final String s3, final byte b, final long n2, final int n3, final DataStore dataStore, final String s4, final Short n4, final String s5, final boolean b2) {
		super(new Integer(n), s, s2, null, s3, (short)(b + 228), n2, s4, n4, s5, b2);
		this.store = dataStore;
	}
}
