package app.menu.model;

public class NamedItemRef
{
	private final Long id;
	private final int index;
	private final String name;
	
	public int getIndex() {
		return this.index;
	}
	
	public boolean matches(final Long id, final String name) {
		// The ids must be equal. A null or blank stored name matches any name.
		return id.equals(this.id) && (this.name == null || this.name.trim().equals("") || this.name.equals(name));
	}
	
	public NamedItemRef(final int index, final Long id, final String name) {
		super();
		this.index = index;
		this.id = id;
		this.name = name;
	}
}
