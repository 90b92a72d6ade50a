package app.menu.model;

public class PreparedSynevelWithFlags extends PreparedSynevel
{
	private final CategoryFlags flags;
	
	public CategoryFlags getFlags() {
		return this.flags;
	}
	
	public PreparedSynevelWithFlags(final int n, final String s, final String s2, final String s3, final byte b, final long n2, final int n3, final CategoryFlags flags, final String s4, final boolean b2) {
		// Passes no DataStore, so getStore returns null for these entries.
		super(n, s, s2, s3, b, n2, n3, null, s4, b2);
		this.flags = flags;
	}
}
