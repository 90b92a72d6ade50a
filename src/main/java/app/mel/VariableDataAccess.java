/*
 * Buffers script variables by name in memory as ValueNode objects and writes them to an optional
 * ListStore on commit. A read loads a missing name from the store once and keeps the node, even
 * when the store has no record for that name. persistedValues holds the store entries that have
 * been seen, with their values cleared. Eviction removes at most one clean node per call, the one
 * with the lowest sequence, when the estimated size exceeds maxBytes or the count exceeds
 * maxEntries.
 */
package app.mel;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.events3.EventOptions;
import app.synevel.MelVariable;
import app.script.ValueNode;
import app.store4.ListStore;
import app.util.NoOps;

import java.util.Enumeration;
import java.util.Hashtable;

public class VariableDataAccess {

	private Hashtable cache;
	private Hashtable persistedValues;
	private ListStore persistence;
	private final EventOptions context;
	private final Codec storageContext;
	/**
	 * True only when a store is present and not volatile; passed to the MelVariable conversions in
	 * both directions.
	 */
	private final boolean persistent;
	/**
	 * Taken from the store's getMaxNameLength and used as the entry-count limit; zero when there
	 * is no store.
	 */
	private final int maxEntries;
	private final int maxBytes;
	private final byte defaultMode;

	public VariableDataAccess(ListStore aStore, EventOptions aContext,
			Codec aStorageCodecContext, byte aDefaultMode) {
		cache = new Hashtable();
		persistedValues = new Hashtable();

		persistence = aStore;
		context = aContext;
		aContext.getClient();

		storageContext = aStorageCodecContext;
		if (aStore != null) {
			persistent = !aStore.isVolatile();
			maxEntries = aStore.getMaxNameLength();
			maxBytes = aStore.getMaxValueSize();
		} else {
			persistent = false;
			// With both limits at zero, any non-empty cache counts as over its limit, so each
			// eviction pass drops the oldest clean node.
			maxEntries = 0;
			maxBytes = 0;
		}
		defaultMode = aDefaultMode;
	}

	private void deleteEntry(MelVariable aEntry) {
		try {
			if (persistence != null)
				persistence.deleteVariable(aEntry);
		} catch (Exception e) {
			throw new ProtocolException((short) 336, aEntry + "/" + persistence, e, (byte) 3);
		}
	}

	private MelVariable loadEntry(String aVariableName) {
		try {
			if (persistence != null)
				return persistence.getVariable(aVariableName);
			return null;
		} catch (Exception e) {
			throw new ProtocolException((short) 335, aVariableName + "/" + persistence, e, (byte) 3);
		}
	}

	// drops the clean entry with the lowest sequence once the cache exceeds its size or entry limit
	private void evictIfNeeded() {
		boolean needsGC = false;
		String evictKey = null;
		long minSequence = Long.MAX_VALUE;
		int totalSize = 0;

		// Dirty nodes add to the size total but can never be chosen; if every node is dirty,
		// nothing is removed even when over the limits.
		for (Enumeration aEnum = cache.keys(); aEnum.hasMoreElements();) {
			String key = (String) aEnum.nextElement();
			ValueNode value = (ValueNode) cache.get(key);
			totalSize += value.estimateSize();
			if (!value.isDirty()) {
				long seq = value.getSequence();
				if (seq < minSequence) {
					evictKey = key;
					minSequence = seq;
				}
			}
		}

		// Example: maxEntries 2 with a (clean, sequence 5), b (clean, sequence 3) and c (dirty);
		// three exceeds two, so b goes, and since one call removes one node the cache can stay
		// over its limits.
		if (evictKey != null && (totalSize > maxBytes || cache.size() > maxEntries)) {
			forgetPersisted(evictKey);
			cache.remove(evictKey);
			needsGC = true;
		}

		if (needsGC)
			System.gc();
	}

	private void forgetPersisted(String aVariableName) {
		persistedValues.remove(aVariableName);
	}

	private MelVariable fetchEntry(String aVariableName) {
		if (persistedValues.contains(aVariableName))
			return (MelVariable) persistedValues.get(aVariableName);
		// A name found in the store is recorded through cacheEntry before it is returned.
		MelVariable entry = loadEntry(aVariableName);
		if (entry != null)
			cacheEntry(entry);
		return entry;
	}

	private void putVariable(String aVariableName, ValueNode aVariableValue) {
		cache.put(aVariableName, aVariableValue);
		evictIfNeeded();
	}

	private void cacheEntry(MelVariable aEntry) {
		// The value is cleared before the entry is kept, so persistedValues holds the store record
		// without its payload while the live value stays in cache.
		aEntry.setValue(null);
		try {
			persistedValues.put(aEntry.getName(), aEntry);
		} catch (Exception e) {
			throw new ProtocolException((short) 334, "Updating Persistence Status failed.", e, (byte) 3);
		}
	}

	public void clearCache() {
		cache.clear();
		persistedValues.clear();
	}

	public void resetVariables(boolean aCommit) {
		// With aCommit false, dirty nodes are dropped without being written.
		if (aCommit)
			commit();
		clearCache();
	}

	public void clearAll() {
		try {
			if (persistence != null)
				persistence.clear();
			cache.clear();
			persistedValues.clear();
		} catch (Exception aEx) {
			throw new ProtocolException((short) 332, persistence, aEx, (byte) 3);
		}
	}

	/**
	 * Acts only when a store is present, and a second close does nothing; afterwards cache and
	 * persistedValues are null, so later calls that touch them throw NullPointerException.
	 */
	public void close() throws Exception {
		if (persistence != null) {
			commit();
			persistence.flush();
			persistence = null;
			cache = null;
			persistedValues = null;
		}
	}

	public void commit() {
		try {
			// Evicts before writing to trim the set, and again afterwards, because writing leaves
			// nodes clean and therefore evictable.
			evictIfNeeded();
			Enumeration aEnum = cache.keys();
			while (aEnum.hasMoreElements()) {
				NoOps.doNothingElse();
				String lName = (String) aEnum.nextElement();
				ValueNode lValue = (ValueNode) cache.get(lName);
				Object v = lValue.getValue();
				MelVariable entry = fetchEntry(lName);
				// A null value with no stored record needs no write; without a store, new values
				// stay only in memory and keep their dirty flag.
				if (entry == null) {
					if (v != null && persistence != null) {
						MelVariable lVar = new MelVariable();
						lVar.fromObject(v, storageContext, persistent);
						lVar.setName(lName);
						try {
							lVar = persistence.insertVariable(lVar);
						} catch (Throwable th) {
							// fall back to an update when the insert fails
							persistence.setVariable(lVar);
						}
						cacheEntry(lVar);
						lValue.setDirty(false);
					}
				} else if (v == null) {
					deleteEntry(entry);
					forgetPersisted(lName);
				} else if (lValue.isDirty()) {
					MelVariable lVar = entry;
					lVar.fromObject(v, storageContext, persistent);
					persistence.setVariable(lVar);
					cacheEntry(lVar);
					lValue.setDirty(false);
				}
				NoOps.doNothing();
			}
			evictIfNeeded();
		} catch (Exception e) {
			throw new ProtocolException((short) 334, "Commit variables buffer to persistence failed. Current store variable: " + cache, e, (byte) 3);
		}
	}

	public ValueNode getVariable(String aVariableName) {
		try {
			// A hit returns the cached node itself, so changes a caller makes to it are seen by
			// commit.
			if (cache.containsKey(aVariableName))
				return (ValueNode) cache.get(aVariableName);
			MelVariable lVariable = loadEntry(aVariableName);
			Object lValue = null;
			if (lVariable != null) {
				lValue = lVariable.toObject(storageContext, persistent);
				cacheEntry(lVariable);
			}
			// The node is cached even when the store has no record, so the store is asked only
			// once per name until that node is evicted.
			ValueNode retvalue = new ValueNode(lValue, defaultMode, aVariableName);
			putVariable(aVariableName, retvalue);
			return retvalue;
		} catch (Exception aEx) {
			throw new ProtocolException((short) 333, aVariableName, aEx, (byte) 3);
		}
	}

	public void setVariable(String aVariableName, Object aValueVar) {
		if ((aValueVar != null) && (aValueVar instanceof ValueNode)) {
			ValueNode value = (ValueNode) aValueVar;
			// Replacing a cached node marks the new node dirty; a node for a new name is stored
			// with its dirty flag as given.
			if (cache.containsKey(aVariableName)) {
				value.setDirty(true);
			} else {
				// Eviction runs before the insert, so it can never remove the node being added.
				evictIfNeeded();
			}
			cache.put(aVariableName, aValueVar);
		} else {
			if (cache.containsKey(aVariableName)) {
				ValueNode value = (ValueNode) cache.get(aVariableName);
				// Updates the existing node in place, so callers that got it from getVariable see
				// the new value.
				value.setValue(aValueVar);
			} else {
				evictIfNeeded();
				ValueNode value = new ValueNode(aValueVar, defaultMode, aVariableName);
				// Marked dirty so that commit writes the value, or deletes a stored record when
				// the value is null.
				value.setDirty(true);
				cache.put(aVariableName, value);
			}
		}
	}

	public String toString() {
		return "VariableDataAccess=[_variableValueCache=" + cache.size() + "]";
	}
}
