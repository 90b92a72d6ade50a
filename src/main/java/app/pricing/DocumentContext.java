/*
 * Wraps one document's header, position and sub-table maps for a pricing run, with a sorted list
 * of position keys, a current position, and an index of positions by their UEPOS parent. load must
 * run before the accessors, since it sets the maps and builds the derived data.
 */
package app.pricing;

import app.util.DataUtils;
import java.util.ArrayList;
import java.util.Hashtable;

public class DocumentContext {

	public Hashtable items;
	public Hashtable fields;
	public Hashtable subTables;
	public String selectedPosition;
	public String[] positions;
	public Hashtable groupedPositions;
	private final String name;

	public DocumentContext(String name) {
		this.name = name;
	}

	public void putTable(String key, Hashtable table) {
		this.fields.put(key, table);
		this.selectedPosition = key;
	}

	public String getName() {
		return this.name;
	}

	public Object getItem(String key) {
		return this.items == null ? null : this.items.get(key);
	}

	public Hashtable getSubTable(String key) {
		Object table = this.fields.get(key);
		return table instanceof Hashtable ? (Hashtable) table : null;
	}

	public Object getField(String tableKey, String key) {
		if (this.fields == null) {
			return null;
		}
		Hashtable table = getSubTable(tableKey);
		return table == null ? null : table.get(key);
	}

	/**
	 * Parses the current position as a number and adds step until the key is not in fields; with
	 * current "30", step 10 and "40" taken, the result is "50". The key is not reserved; putTable
	 * makes it current.
	 */
	public String nextKey(int step) {
		Double number = HashtableUtils.toDouble(this.selectedPosition);
		String result;
		do {
			number = number + step;
			result = "" + number.intValue();
		} while (this.fields.containsKey(result));
		return result;
	}

	/**
	 * Returns null for a null id or for a group with no child positions.
	 */
	public ArrayList getPositionsByGroup(String groupId) {
		if (groupId == null) {
			return null;
		}
		return (ArrayList) this.groupedPositions.get(groupId);
	}

	public void load(Hashtable items, Hashtable fields, Hashtable subTables) {
		this.items = items;
		this.fields = fields;
		this.subTables = subTables;
		this.positions = DataUtils.sortedKeys(this.fields, true, null, null);
		this.selectedPosition = null;
		if (this.positions.length > 0) {
			this.selectedPosition = this.positions[this.positions.length - 1];
		}
		// Positions whose UEPOS is missing, empty or "000000" are left out of the grouping; others
		// are listed under that value in sorted-key order.
		this.groupedPositions = new Hashtable();
		for (int i = 0; i < this.positions.length; i++) {
			String key = this.positions[i];
			String group = HashtableUtils.asString(getField(key, "UEPOS"));
			if (group != null && !"".equals(group) && !"000000".equals(group)) {
				ArrayList location = (ArrayList) this.groupedPositions.get(group);
				if (location == null) {
					location = new ArrayList();
					this.groupedPositions.put(group, location);
				}
				location.add(key);
			}
		}
	}

}
