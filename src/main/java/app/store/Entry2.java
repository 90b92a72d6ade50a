/*
 * Holds one table record with a key, offset, length and active flag, and reads and writes it
 * through Serializer's variable-length encodings.
 */
package app.store;

import app.logging.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Entry2 {

	protected boolean active;

	protected long key;

	protected long offset;

	protected long length;

	/**
	 * Reads key, offset and length as var-longs and then the active flag, the same order in which
	 * writeFields and write emit them.
	 */
	public Entry2(DataInput in) throws IOException {

		this.key = Serializer.readVarLong(in);
		this.offset = Serializer.readVarLong(in);
		this.length = Serializer.readVarLong(in);
		this.active = Serializer.readFlag(in);
	}

	public Entry2(long key, long offset, long length, boolean active) {
		this.key = key;
		this.offset = offset;
		this.length = length;
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public long getKey() {
		return key;
	}

	public long getOffset() {
		return offset;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * A full record is the output of writeFields followed by the active flag.
	 */
	public void write(DataOutput out) throws IOException {

		writeFields(out);
		Serializer.writeBool(active, out);
	}

	/**
	 * Writes only the three var-longs, without the flag; EntryTable.writeEntries uses this, so the
	 * records in its block carry no active flag.
	 */
	public void writeFields(DataOutput out) throws IOException {

		Serializer.writeVarLong(key, out);
		Serializer.writeVarLong(offset, out);
		Serializer.writeVarLong(length, out);
	}
}
