package model;

import java.util.Vector;

/**
 * Named, numbered group of entries in insertion order. Entries can be added but not removed, and
 * duplicates are kept.
 */
public class NamedGroup {
	
	/** Name of the group. */
	private String name;
	
	/** Entries associated with the group. */
	private Vector entries;
	
	/** Number of the group. */
	private int number;
	
	/**
	 * Creates a named group.
	 *
	 * @param groupName group name
	 * @param groupNumber group number
	 */
	public NamedGroup(String groupName, int groupNumber) {
		this.entries = new Vector();
		this.name = groupName;
		this.number = groupNumber;
	}
	
	/** Add entry. */
	public void addEntry(Entry2 obj) {
		this.entries.add(obj);
	}
	
	/** Get entry count. */
	public int getEntryCount() {
		// - Return count
		return this.entries.size();
	}
	
	/** Gets number. */
	public int getNumber() {
		return this.number;
	}
	
	/** Gets entry at index. */
	public Entry2 getEntry(int index) {
		// Vector.get throws for an index outside 0 to getEntryCount()-1.
		return (Entry2)this.entries.get(index);
	}
}
