package app.menu.model;

public class PreparedIdEntry extends PreparedEntry
{
	public PreparedIdEntry(final String s, final String s2, final short n, final short n2, final int n3, final String s3, final boolean b) {
		// The icon is used as given, with no 228 offset. The priority is the short n2 widened, and
		// data is n3 boxed.
		super(new Integer(n3), s, s2, null, null, n, n2, null, null, s3, b);
	}
}
