/*
 * Identifies a menu item by a path of segment names plus an optional id, with value equality so
 * that it can serve as a hashtable key. Two keys are equal when both ids are null or equal and
 * their paths match element by element. hashCode folds the id and each segment with factor 31,
 * which stays consistent with equals.
 */
package app.menu.model;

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
		boolean equal;
		if (this == o) {
			equal = true;
		}
		else if (o != null) {
			if (!(o instanceof ItemKey)) {
				equal = false;
			}
			else {
				final ItemKey itemKey = (ItemKey)o;
				if (this.id == null) {
					if (itemKey.id != null) {
						equal = false;
						return equal;
					}
				}
				else if (!this.id.equals(itemKey.id)) {
					equal = false;
					return equal;
				}
				// Both paths and all their segments must be non-null, or equals and hashCode throw
				// NullPointerException.
				if (this.path.length != itemKey.path.length) {
					equal = false;
				}
				else {
					int i = 0;
					while (i < this.path.length) {
						if (!this.path[i].equals(itemKey.path[i])) {
							equal = false;
							return equal;
						}
						++i;
					}
					equal = true;
				}
			}
		}
		else {
			equal = false;
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		int hash;
		// For example, id 2 with path {"a"} gives 2*31 + 97 = 159.
		if (this.id == null) {
			hash = 0;
		}
		else {
			hash = this.id.intValue();
		}
		int i = 0;
		while (true) {
			while (i < this.path.length) {
				hash = hash * 31 + this.path[i].hashCode();
				++i;
				continue;
			}
			return hash;
		}
	}
}
