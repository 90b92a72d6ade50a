/*
 * A reply whose header fields parse reads from the bytes that codec.encode returns for raw.
 * itemCount ReplyItem records follow, and each one is paired with the signature at the same index.
 * parsePageIds builds a separate 64-slot table from text.
 */
package app.form;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

public class Reply {

	protected short pageNumber;     // @ PNUM
	protected short nextNumber;     // @ NNUM
	protected short questionCount;  // @ QCTN
	protected short questionNumber; // @ QNUM
	protected short questionCountB; // @ QCTA
	protected int itemCount = 0;
	protected Long invalid = null;  // @ INVAL
	protected byte[][] signatures;
	protected ReplyItem[] items = null;
	protected byte[] raw;
	protected Date created;
	/**
	 * Fixed at 64 slots; toString prints only the non-null ones.
	 */
	protected final byte[][] pageIds = new byte[64][];

	/**
	 * The input is a run of pairs: a hex index, 'K', hex bytes, 'V'. For example, "3KABV10K01V"
	 * puts hexToBytes("AB") in slot 3 and hexToBytes("01") in slot 16. An index of 64 or more, or
	 * a pair that lacks either marker, makes an index or substring call throw.
	 */
	public static byte[][] parsePageIds(String str) {
		byte[][] pageIds = new byte[64][];
		str = str.trim();
		while (str.length() > 0) {
			int k = str.indexOf('K');
			int v = str.indexOf('V');
			String itemKey = str.substring(0, k);
			String itemKeyValue = str.substring(k + 1, v);
			pageIds[(int) StringUtil.parseHexLong(itemKey)] = StringUtil.hexToBytes(itemKeyValue);
			str = str.substring(v + 1);
		}
		return pageIds;
	}

	protected Reply() {}

	public Long getInvalid() {
		throw null;
	}

	public int getItemCount() {
		throw null;
	}

	public byte[] getRaw() {
		return raw;
	}

	public byte[][] getSignatures() {
		return signatures;
	}

	public byte[][] getPageIds() {
		return pageIds;
	}

	public short getQuestionCount() {
		return questionCount;
	}

	public short getQuestionNumber() {
		return questionNumber;
	}

	/**
	 * Reads three shorts and a nullable date, then the items; signatures must have at least
	 * itemCount entries. Each call re-reads raw from the start and replaces items.
	 */
	public void parse(Codec codec) throws ProtocolException {
		try {
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(codec.encode(raw));
			DataInputStream input = new DataInputStream(bytesIn);
			pageNumber = Serializer.readShort(input);
			nextNumber = Serializer.readShort(input);
			questionCountB = Serializer.readShort(input);
			created = Serializer.readNullableDate(input);
			// itemCount starts at 0, so unless it is set first, no items are read and items
			// becomes an empty array.
			items = new ReplyItem[itemCount];
			for (int i = 0; i < itemCount; i++) {
				ReplyItem item = new ReplyItem();
				item.read(input);
				item.setSignature(signatures[i]);
				items[i] = item;
			}
		}
		catch (Exception err) {
			throw new ProtocolException((short) 15, codec, err, (byte) 3);
		}
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("reply=[")
			.append("QNUM=")
			.append(questionNumber)
			.append("; PNUM=")
			.append(pageNumber)
			.append("; NNUM=")
			.append(this.nextNumber)
			.append("; QCTN=")
			.append(questionCount)
			.append("; QCTA=")
			.append(questionCountB)
			.append("; INVAL=")
			.append(invalid);
		if (pageIds != null) {
			for (int i = 0; i < pageIds.length; i ++) {
				byte[] item = pageIds[i];
				if (item != null) {
					buff.append("; PID").append(i).append('=');
					buff.append(StringUtil.bytesToHex(item));
				}
			}
		}
		buff.append(']');
		return buff.toString();
	}
}
