/*
 * Holds one key and value decrypted from the stream, offering a display label and ordering by
 * either field as chosen through setSortByKey.
 */
package app.form;

import app.index.Sortable;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import app.crypto.Cipher;

import java.io.DataInput;

/**
 * Represents an entry in the answer table
 */
public class AnswerItem implements Sortable {
    protected String key;
    protected String value;

	public AnswerItem(DataInput src, Cipher c, byte[] key) throws Exception {
		// The suffixes 0x0D and 0x0E on the answer's derived key give the key and value their own
		// key material; the two arrays must be read in this order.
		this.key = c.decrypt(Serializer.readByteArray(src),DataUtils.appendByte(key,(byte)0x0D));
		this.value = c.decrypt(Serializer.readByteArray(src),DataUtils.appendByte(key,(byte)0x0E));
        this.value = StringUtil.nullToEmpty(value);
	}

	protected boolean sortByKey;

	public AnswerItem() {
	}

	public String getLabel() {
		// A blank key falls back to the value, so items without their own key show the value text.
		if(StringUtil.isBlank(key))
			return value;
		return key;
	}

	public boolean isSortByKey() {
		return this.sortByKey;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(Object obj) {
		if(obj == null || !(obj instanceof AnswerItem))
			return 0;

		AnswerItem other = (AnswerItem)obj;

		if(this.sortByKey)
			return StringUtil.compareStrings(key, other.key);

		return StringUtil.compareStrings(value, other.value);
	}

	public void setSortByKey(boolean b) {
		this.sortByKey = b;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("answerItem=[");
		sb.append(' ').append("KEY").append('=').append(key);
		sb.append(';');
		sb.append(' ').append("VAL").append('=').append(value);

		sb.append(']');
		return sb.toString();
	}
}
