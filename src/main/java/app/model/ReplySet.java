/*
 * Holds a set of replies: header fields from a constructor and, after parse, the decoded type,
 * data, header, counts, timestamp and 64 page-id arrays. parse runs raw through codec.encode and
 * reads those values in a fixed order. As an app.store.Codec it exposes type, data and header, and
 * its encode computes a Mac over its data and match count. Until parse runs, type, data, header
 * and the page ids keep their default values.
 */
package app.model;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import hmac.DefaultHmac;
import hmac.Mac;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

public class ReplySet implements app.store.Codec {

	protected byte type;

	protected byte[] data, header;

	protected Date timestamp;

	protected int groupCount, pmId, pmCount;

	/**
	 * parse fills all 64 slots, and copyFrom copies them slot by slot, because the field is final.
	 */
	protected final byte[][] pageIds = new byte[64][];

	protected int muid, matchCount;

	protected byte flags;

	protected short questionNumber, pageNumber, questionCount, questionCountA, extra;

	protected byte[] raw;

	/**
	 * Sets only the header fields and raw; every field parse fills keeps its default.
	 */
	public ReplySet(final int muid, final int matchCount,
			final short questionNumber, final short pageNumber,
			final short questionCount, final short questionCountA,
			final short extra, final byte flags, final byte[] raw) {
		super();
		this.muid = muid;
		this.matchCount = matchCount;
		this.questionNumber = questionNumber;
		this.questionCountA = questionCountA;
		this.pageNumber = pageNumber;
		this.questionCount = questionCount;
		this.extra = extra;
		this.flags = flags;
		this.raw = raw;
	}

	@Override
	public byte getType() {
		return type;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public byte[] getHeader() {
		return header;
	}

	/**
	 * Returns null for null input. Otherwise the argument goes to mac.init, then this set's data
	 * and a two-byte form of matchCount go to mac.wipe, and finish gives the result. The short
	 * cast keeps only the low 16 bits, so a matchCount of 70000 goes in as 4464.
	 */
	@Override
	public byte[] encode(final byte[] data) {
		if (data == null) {
			return null;
		} else {
			final Mac mac = new DefaultHmac();
			mac.init(data);
			mac.wipe(getData());
			final byte[] temp = new byte[2];
			DataUtils.writeShort((short) getMatchCount(), temp, 0);
			mac.wipe(temp);
			return mac.finish();
		}
	}

	/**
	 * Copies every field. Arrays and the date are shared, except pageIds, whose slots are copied
	 * into this object's own table.
	 */
	public void copyFrom(final ReplySet replySet) {

		muid = replySet.muid;
		matchCount = replySet.matchCount;
		questionNumber = replySet.questionNumber;
		pageNumber = replySet.pageNumber;
		questionCountA = replySet.questionCountA;
		questionCount = replySet.questionCount;
		extra = replySet.extra;
		flags = replySet.flags;
		raw = replySet.raw;

		type = replySet.type;
		data = replySet.data;
		header = replySet.header;
		groupCount = replySet.groupCount;
		timestamp = replySet.timestamp;
		pmId = replySet.pmId;
		pmCount = replySet.pmCount;
		System.arraycopy(replySet.pageIds, 0, pageIds, 0, replySet.pageIds.length);
	}

	public byte[] getRaw() {
		return raw;
	}

	public int getMatchCount() {
		return matchCount;
	}

	public short getQuestionNumber() {
		return questionNumber;
	}

	public byte getFlags() {
		return flags;
	}

	public int getMuid() {
		return muid;
	}

	public short getPageNumber() {
		return pageNumber;
	}

	public short getQuestionCountA() {
		return questionCountA;
	}

	public short getQuestionCount() {
		return questionCount;
	}

	public short getExtra() {
		return extra;
	}

	/**
	 * Nothing stops repeat calls; each call overwrites the decoded fields. Any exception,
	 * including a stream with fewer than 64 page-id arrays, becomes a ProtocolException with code
	 * 14.
	 */
	public void parse(final Codec codec) throws ProtocolException {

		try {

			final DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(codec.encode(raw)));

			type = Serializer.readByte(dis);
			data = Serializer.readByteArray(dis);
			header = Serializer.readByteArray(dis);
			groupCount = Serializer.readVarInt(dis);
			timestamp = Serializer.readNullableDate(dis);
			pmId = Serializer.readVarInt(dis);
			pmCount = Serializer.readVarInt(dis);

			// Always reads 64 arrays, one per slot, so the stream must contain all of them.
			for (int i = 0; i < 64; i++) {
				pageIds[i] = Serializer.readByteArray(dis);
			}
		} catch (Exception e) {
			throw new ProtocolException((short) 14, codec, e, (byte) 3);
		}

	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer(256);

		sb.append("replyset=[");
		sb.append("MUID=");
		sb.append(muid);
		sb.append("; MCNT=");
		sb.append(matchCount);
		sb.append("; QNUM=");
		sb.append(questionNumber);
		sb.append("; PNUM=");
		sb.append(pageNumber);
		sb.append("; QCTN=");
		sb.append(questionCount);
		sb.append("; QCTA=");
		sb.append(questionCountA);
		sb.append("; FLAG=");
		sb.append(flags);
		sb.append("; GCNT=");
		sb.append(groupCount);
		sb.append("; CDAT=");
		// A null timestamp prints as 0.
		sb.append(timestamp != null ? timestamp.getTime() : 0);
		sb.append("; PMID=");
		sb.append(pmId);
		sb.append("; PMC=");
		sb.append(pmCount);


		if (pageIds != null) {
			for (int i = 0; i < 64; i++) {
				if (pageIds[i] != null) {
					sb.append("; PPID" + i + "=");
					sb.append(StringUtil.bytesToHex(pageIds[i]));
				}
			}
			sb.append(']');
		}

		return sb.toString();

	}

	public ReplySet(final ReplySet replySet) {

		super();
		copyFrom(replySet);

	}

	/**
	 * Takes only the header fields and raw from the form, so the decoded fields need a parse
	 * before they hold values.
	 */
	public ReplySet(final app.form.ReplySet form, final Codec codec,
			final Cipher cipher) {

		super();
		this.muid = form.getMuid();
		this.matchCount = form.getMatchCount();
		this.questionNumber = form.getQuestionNumber();
		this.pageNumber = form.getPageNumber();
		this.questionCount = form.getQuestionCount();
		this.questionCountA = form.getQuestionCountA();
		this.extra = form.getExtra();
		this.flags = form.getFlags();
		this.raw = form.getRaw();

	}

}
