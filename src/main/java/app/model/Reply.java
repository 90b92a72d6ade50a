/*
 * Holds one reply: a raw encoded blob, header fields copied from a form or another reply, and a
 * table of 64 page-id slots. parse runs raw through codec.encode and reads page numbers, a date
 * and itemCount ReplyItem objects. Each item is paired with the signature at the same index.
 * getPageIdsString and parsePageIds turn the page-id table into text and back.
 */
package app.model;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.StringUtil;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

public class Reply {

	protected short pageNumber, nextNumber, questionCountB;

	protected Date created;

	/**
	 * Fixed at 64 slots, where null means empty. The field is final, so copies fill it with
	 * arraycopy instead of replacing it.
	 */
	protected final byte[][] pageIds = new byte[64][];

	protected int itemCount = 0;

	protected Long invalid = null;

	protected ReplyItem[] items = null;

	protected short questionNumber, questionCount;

	protected byte[][] signatures;

	protected byte[] raw;

	protected Reply() {

		super();

	}

	/**
	 * Reads repeated entries of the form hex index, K, hex bytes, V, which is the format
	 * getPageIdsString writes. For example, "1FKABV" stores hexToBytes("AB") in slot 31. Text with
	 * no K or V makes substring throw, and an index of 64 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[][] parsePageIds(final String s) {

		final byte[][] pageIds = new byte[64][];

		int p_k, p_v;

		String index, value;

		String s_ = s.trim();

		while (s_.length() > 0) {

			p_k = s_.indexOf("K");
			p_v = s_.indexOf("V");

			index = s_.substring(0, p_k);
			value = s_.substring(p_k + 1, p_v);

			pageIds[(int) StringUtil.parseHexLong(index)] = StringUtil.hexToBytes(value);

			// Drops the entry just read, so the loop ends when the string is empty.
			s_ = s_.substring(p_v + 1);

		}

		return pageIds;

	}

	public byte[] getRaw() {
		return raw;
	}

	public byte[][] getSignatures() {
		return signatures;
	}

	public Long getInvalid() {
		return invalid;
	}

	public int getItemCount() {
		return itemCount;
	}

	public byte[][] getPageIds() {
		return pageIds;
	}

	public String getPageIdsString() {

		final StringBuffer sb = new StringBuffer();

		for (int i = 0; i < 64; i++) {

			final byte[] pageId = pageIds[i];

			if (pageId != null) {

				sb.append(StringUtil.longToHex(i));
				sb.append('K');
				sb.append(StringUtil.bytesToHex(pageId));
				sb.append('V');

			}

		}

		return sb.toString();

	}

	public short getQuestionCount() {
		return questionCount;
	}

	public short getQuestionNumber() {
		return questionNumber;
	}

	/**
	 * Nothing stops repeat calls; each call rebuilds items. signatures must have at least
	 * itemCount entries.
	 */
	public void parse(final Codec codec) throws ProtocolException {

		try {

			final DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(codec.encode(raw)));

			pageNumber = Serializer.readShort(dis);
			nextNumber = Serializer.readShort(dis);
			questionCountB = Serializer.readShort(dis);
			created = Serializer.readNullableDate(dis);

			items = new ReplyItem[itemCount];

			for (int i = 0; i < itemCount; i++) {

				ReplyItem item = new ReplyItem();

				item.read(dis);

				// An item's raw is the signature at the same index, not bytes from the stream.
				item.setRaw(signatures[i]);

				items[i] = item;

			}
		} catch (Exception e) {
			throw new ProtocolException((short) 15, codec, e, (byte) 3);
		}

	}

	@Override
	public String toString() {

		final StringBuffer sb = new StringBuffer();

		sb.append("reply=[");
		sb.append("QNUM=");
		sb.append(questionNumber);
		sb.append("; PNUM=");
		sb.append(pageNumber);
		sb.append("; NNUM=");
		sb.append(nextNumber);
		sb.append("; QCTN=");
		sb.append(questionCount);
		sb.append("; QCTA=");
		sb.append(questionCountB);
		sb.append("; INVAL=");
		sb.append(invalid);

		if (pageIds != null) {

			for (int i = 0; i < 64; i++) {
				if (pageIds[i] != null) {
					sb.append("; PID");
					sb.append(i);
					sb.append('=');
					sb.append(StringUtil.bytesToHex(pageIds[i]));
				}
			}

		}

		sb.append(']');

		return sb.toString();

	}

	public Reply(final Reply reply) {

		this(reply, false);

	}

	/**
	 * Copies the header fields, and shares raw and signatures by reference. The page-id slots go
	 * into this reply's own table, with the inner arrays shared. Items and the parsed page numbers
	 * are not copied, so the copy needs its own parse. If clearInvalid is true, invalid is
	 * dropped.
	 */
	public Reply(final Reply reply, final boolean clearInvalid) {

		super();

		questionNumber = reply.questionNumber;
		questionCount = reply.questionCount;
		itemCount = reply.itemCount;
		signatures = reply.signatures;

		if (clearInvalid) {
			invalid = null;
		} else {
			invalid = reply.invalid;
		}

		System.arraycopy(reply.pageIds, 0, pageIds, 0, reply.pageIds.length);

		this.raw = reply.raw;

	}

	public Reply(final app.form.Reply form, final Codec codec) {

		super();

		this.questionNumber = form.getQuestionNumber();
		this.questionCount = form.getQuestionCount();
		// Throws if the form has more than 64 page-id slots.
		System.arraycopy(form.getPageIds(), 0, this.pageIds, 0,
				form.getPageIds().length);
		this.itemCount = form.getItemCount();
		this.signatures = form.getSignatures();
		this.invalid = form.getInvalid();
		this.raw = form.getRaw();

	}

}
