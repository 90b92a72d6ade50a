/*
 * A validation rule read from a question's stream; its message text is decrypted under a key
 * derived from the question key and the rule's position. Rules sort by position.
 */
package app.form;

import app.crypto.Cipher;
import app.index.Sortable;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;

import java.io.DataInput;

public class Validation implements Sortable {

	protected boolean back = false; // @ BACK
	protected short position;       // @ POS
	protected byte[] condition;     // @ COND
	protected byte[] data;
	protected String text;          // @ TEXT
	protected byte type;            // @ TYPE

	public byte[] getCondition() {
		return condition;
	}

	public byte[] getData() {
		return data;
	}

	public short getPosition() {
		return position;
	}

	/**
	 * Uses the same position ordering as QuestionRestriction; null or any other type compares as
	 * equal.
	 */
	@Override
	public int compareTo(Object obj) {
		if (obj != null && obj instanceof Validation) {
			return getPosition() - ((Validation) obj).getPosition();
		}
		return 0;
	}

	public String getText() {
		return text;
	}

	public byte getType() {
		return type;
	}

	public boolean isBack() {
		return back;
	}

	@Override
	public String toString() {
		return new StringBuffer().append("validation=[ ")
			.append("COND=")
			.append(StringUtil.lengthToString(condition))
			.append("; TEXT=")
			.append(text)
			.append("; TYPE=")
			.append(type)
			.append("; POS=")
			.append(position)
			.append("; BACK=")
			.append(back)
			.append(']')
			.toString();
	}

	/**
	 * Leaves every field at its default: back is false, and the arrays and text are null.
	 */
	protected Validation() {}

	/**
	 * Position must be read first because it forms part of the text key; for example, position 258
	 * (0x0102) appends 'V', 0x01, 0x02. The text is decrypted before type and back are read, which
	 * matches the stream order.
	 */
	public Validation(DataInput data, Cipher cipher, byte[] questionKey) throws Exception {
		position = Serializer.readShort(data);
		// text key: question key followed by 'V' and the position
		byte[] key = DataUtils.concat(questionKey, new byte[] { (byte) 'V', (byte) (position >> 8), (byte) (position >> 0) });
		condition = Serializer.readByteArray(data);
		this.data = Serializer.readByteArray(data);
		text = cipher.decrypt(Serializer.readByteArray(data), key);
		type = Serializer.readByte(data);
		back = Serializer.readFlag(data);
	}
}
