/*
 * Keeps Entry2 records in a Hashtable keyed by their key boxed as a Long, together with a capacity
 * and a limit. It persists them in two forms: in full (limit, capacity, count, then complete
 * records, which the DataInput constructor reads back), or as a block framed by marker bytes that
 * holds field-only records. put replaces any record with the same key and marks it active,
 * evictOne clears every active flag, and resetUsage sets every length to zero.
 */
package app.store;

import app.logging.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class EntryTable {

	protected int capacity;

	protected int limit;

	protected final Hashtable entries = new Hashtable();

	public EntryTable(int capacity, int limit) {
		this.limit = limit;
		this.capacity = capacity;
	}

	public EntryTable(DataInput in) throws IOException {

		// Limit is read before capacity, matching write. If the stream holds a duplicate key, the
		// later record replaces the earlier one.
		this.limit = Serializer.readVarInt(in);
		this.capacity = Serializer.readVarInt(in);
		int size = Serializer.readVarInt(in);
		for (int i = 0; i < size; i++) {
			Entry2 entry = new Entry2(in);
			entries.put(new Long(entry.getKey()), entry);
		}
	}

	public int getCapacity() {
		return capacity;
	}

	public int getLimit() {
		return limit;
	}

	public void resetUsage() {

		Enumeration en = entries.elements();
		while (en.hasMoreElements()) {
			Entry2 entry = (Entry2) en.nextElement();
			entry.setLength(0);
		}
	}

	/**
	 * Every entry is deactivated. Among entries whose offset is zero or below, only the last one
	 * met in Hashtable order is removed, and if there are none, nothing is removed.
	 */
	public void evictOne() {

		Enumeration en = entries.elements();
		Entry2 remove = null;

		while (en.hasMoreElements()) {

			Entry2 entry = (Entry2) en.nextElement();
			if (entry.getOffset() <= 0) {
				remove = entry;
			}
			entry.setActive(false);
		}

		if (remove != null) {
			entries.remove(new Long(remove.getKey()));
		}
	}

	public void write(DataOutput out) throws IOException {

		Serializer.writeVarInt(limit, out);
		Serializer.writeVarInt(capacity, out);

		// The entry count precedes the records so that the reading constructor knows how many
		// Entry2 records to read.
		Serializer.writeVarInt(entries.size(), out);
		Enumeration en = entries.elements();
		while (en.hasMoreElements()) {
			((Entry2) en.nextElement()).write(out);
		}
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Makes two passes over the entries: the first counts the records to send so that the count
	 * can precede them, and the second writes them. Both passes must use the same filter. With
	 * change false only active entries are written; with change true all are. Bytes 72 and 73
	 * frame the block.
	 */
	public void writeEntries(DataOutput out, boolean change) throws IOException {

		Serializer.writeUnsignedByte(72, out);
		Enumeration en = entries.elements();

		int count = 0;
		while (en.hasMoreElements()) {

			Entry2 entry = (Entry2) en.nextElement();
			if (!entry.isActive() && !change) {
				continue;
			}

			count++;
		}

		Serializer.writeVarInt(count, out);
		en = entries.elements();

		while (en.hasMoreElements()) {

			Entry2 entry = (Entry2) en.nextElement();
			if (!entry.isActive() && !change) {
				continue;
			}

			entry.writeFields(out);
		}
		Serializer.writeUnsignedByte(73, out);
	}

	/**
	 * The new record starts active and replaces any existing record with the same key.
	 */
	public void put(long key, long offset, long length) {

		Entry2 entry = new Entry2(key, offset, length, true);
		entries.put(new Long(key), entry);
	}
}
