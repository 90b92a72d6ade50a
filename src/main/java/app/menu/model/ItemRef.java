package app.menu.model;

public class ItemRef
{
	private final Long id;
	private final int index;
	
	public int getIndex() {
		return this.index;
	}
	
	public boolean matchesId(final Long id) {
		// id must be non-null. A null stored id never matches.
		return id.equals(this.id);
	}
	
	public ItemRef(final int index, final Long id) {
		super();
		this.index = index;
		this.id = id;
	}
}
