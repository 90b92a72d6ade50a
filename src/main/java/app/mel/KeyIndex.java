/*
 * Hashtables whose keys equal their values serve as sets of Integer indices here. addIndex files
 * one index under each String key of the given table, in a per-name set, and in globalKeys for any
 * other key. collectNamed copies a named set into pending, and drainPending adds every global
 * index, hands pending back and starts an empty one.
 */
package app.mel;

import java.util.Enumeration;
import java.util.Hashtable;

public class KeyIndex {
	protected Hashtable tablesByName = new Hashtable();
	protected Hashtable globalKeys = new Hashtable();

	protected Hashtable pending = new Hashtable();

	private void collect(Hashtable aSourceTable) {
		for (Enumeration e = aSourceTable.keys(); e.hasMoreElements();) {
			Object lKey = e.nextElement();
			pending.put(lKey, lKey);
		}
	}

	public Hashtable drainPending() {
		collect(globalKeys);
		Hashtable lPending = pending;
		// Swapping in a fresh table means the returned one is no longer changed by later collects.
		pending = new Hashtable();
		return lPending;
	}

	public void collectNamed(String aName) {
		Hashtable lIndexTable = (Hashtable) tablesByName.get(aName);
		if (lIndexTable != null) {
			collect(lIndexTable);
		}
	}

	public void addIndex(Hashtable aKeyTable, int aIndex) {
		Enumeration e = aKeyTable.keys();
		Integer lIndex = new Integer(aIndex);
		while (e.hasMoreElements()) {
			Object lKey = e.nextElement();
			if (lKey instanceof String) {
				String lName = (String) lKey;
				Hashtable lIndexTable = (Hashtable) tablesByName.get(lName);
				if (lIndexTable == null) {
					lIndexTable = new Hashtable();
					tablesByName.put(lName, lIndexTable);
				}
				lIndexTable.put(lIndex, lIndex);
			} else {
				globalKeys.put(lIndex, lIndex);
			}
		}
	}

	/**
	 * Only the per-name sets are searched, so an index in globalKeys stays and comes back from
	 * every drain.
	 */
	public void removeKey(Integer aKey) {
		Enumeration e = tablesByName.keys();
		while (e.hasMoreElements()) {
			Hashtable lIndexTable = (Hashtable) tablesByName
					.get(e.nextElement());
			if (lIndexTable != null) {
				lIndexTable.remove(aKey);
			}
		}
	}
}
