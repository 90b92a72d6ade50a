/*
 * Carries a named, indexed and timestamped value whose data and name can be run through a Mac
 * under a caller key; compareTo orders higher indexes first and, among equal indexes, older
 * timestamps first.
 */
package app.form;

import app.index.Sortable;
import app.store.Codec;
import app.util.StringUtil;
import hmac.DefaultHmac;
import hmac.Mac;
import reflection.ClassResolver;

/**
 * A named variable value with an index and a timestamp.
 */
public class MelVar implements Codec, Sortable {
	private static final ClassResolver defaultCodec = new ClassResolver();

	protected MelVar() {
	}

	protected byte kind;

	public byte getType() {
		return kind;
	}

	protected byte[] headBytes;
	protected byte[] tailBytes;

	public byte[] getData() {
		return headBytes;
	}

	public byte[] getHeader() {
		return tailBytes;
	}

	/**
	 * Sort by index, descending, then oldest first
	 */
	public int compareTo(Object obj) {
		// A null or non-MelVar argument compares as equal. Example: indexes 5 and 3 give 3 - 5 =
		// -2, so the index-5 variable sorts first.
		if(obj == null || !(obj instanceof MelVar))
			return 0;

		MelVar other = (MelVar)obj;

		if(other.getIndex() != getIndex())
			return other.getIndex() - getIndex();

		if(getTimestamp() < other.getTimestamp())
			return -1;

		if(getTimestamp() == other.getTimestamp())
			return 0;

		return 1;
	}

	public byte[] encode(byte[] key) {
		// A null key yields null instead of a MAC.
		if(key == null)
			return null;

		Mac mac = new DefaultHmac();
		mac.init(key);
		// getData() returns headBytes, so those are the bytes passed in before the UTF-8 name.
		mac.wipe(getData());
		mac.wipe(StringUtil.getUtf8Bytes(getName()));

		return mac.finish();
	}

	protected byte[] value;

	protected long timestamp;
	protected String name;
	protected short index;

	public byte[] getValue() {
		return value;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getName() {
		return name;
	}

	public short getIndex() {
		return this.index;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("melvar=[");
		sb.append(' ').append("VNAM").append('=').append(name);
		sb.append(';');
		sb.append(' ').append("VVAL").append('=').append(StringUtil.lengthToString(value));

		sb.append(']');
		return sb.toString();
	}
}
