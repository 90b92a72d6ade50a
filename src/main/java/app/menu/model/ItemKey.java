package app.menu.model;

/**
 * Identifies an item by its path plus an optional id. Two keys are equal only if both ids are null
 * or equal, and their paths match element by element.
 */
public class ItemKey
{
	private final String[] path;
	private final Integer id;
	
	public ItemKey(final String[] path) {
		super();
		this.path = path;
		this.id = null;
	}
	
	public Integer getId() {
		return this.id;
	}
	
	public ItemKey(final String[] path, final Integer id) {
		super();
		this.path = path;
		this.id = id;
	}
	
	public String[] getPath() {
		return this.path;
	}
	
	public boolean hasId() {
		return this.id != null;
	}
	
	@Override
	public boolean equals(final Object o) {
		boolean b;
		if (this == o) {
			b = true;
		}
		else if (o != null) {
			if (!(o instanceof ItemKey)) {
				b = false;
			}
			else {
				final ItemKey itemKey = (ItemKey)o;
				if (this.id == null) {
					if (itemKey.id != null) {
						b = false;
						return b;
					}
				}
				else if (!this.id.equals(itemKey.id)) {
					b = false;
					return b;
				}
				if (this.path.length != itemKey.path.length) {
					b = false;
				}
				else {
					int n = 0;
					while (n < this.path.length) {
						// Path elements are compared with equals, so a null element in this key
						// throws NullPointerException.
						if (!this.path[n].equals(itemKey.path[n])) {
							b = false;
							return b;
						}
						++n;
					}
					b = true;
				}
			}
		}
		else {
			b = false;
		}
		return b;
	}
	
	@Override
	public int hashCode() {
		int n;
		if (this.id == null) {
			n = 0;
		}
		else {
			n = this.id.intValue();
		}
		int n2 = 0;
		while (true) {
			while (n2 < this.path.length) {
				n = n * 31 + this.path[n2].hashCode();
				++n2;
				continue;
			}
			return n;
		}
	}
}
