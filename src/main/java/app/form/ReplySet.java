/*
 * A reply set built from header values passed to the constructor plus raw bytes. parse decodes
 * them through a Codec into a version, payload, signature bytes, counts, a timestamp and 64 page
 * ids. Through the store Codec interface it exposes version, payload and signatureBytes as type,
 * data and header, and encode computes a keyed MAC from the payload and the match count. Until
 * parse runs, getType returns 0, and getData and getHeader return null.
 */
package app.form;

import app.codec2.Codec;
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

	protected byte version;
	protected byte[] payload;
	protected byte[] signatureBytes;
	protected int groupCount;                    // @ GCNT
	protected Date timestamp;                    // @ CDAT
	protected int pmId;                          // @ PMID
	protected int pmCount;                       // @ PMC
	protected int muid;                          // @ MUID
	protected int matchCount;                    // @ MCNT
	protected short questionNumber;              // @ QNUM
	protected short pageNumber;                  // @ PNUM
	protected short questionCount;               // @ QCTN
	protected short questionCountA;              // @ QCTA
	protected short extra;
	protected byte flags;                        // @ FLAG
	protected byte[] raw;
	protected final byte[][] pageIds = new byte[64][];

	/**
	 * Stores the header values only; the fields that come from raw stay empty until parse runs.
	 */
	public ReplySet(int muid, int matchCount, short questionNumber, short pageNumber, short questionCount, short questionCountA, short extra, byte flags, byte[] raw) {
		this.muid = muid;
		this.matchCount = matchCount;
		this.questionNumber = questionNumber;
		this.pageNumber = pageNumber;
		this.questionCount = questionCount;
		this.questionCountA = questionCountA;
		this.extra = extra;
		this.flags = flags;
		this.raw = raw;
	}

	@Override
	public byte getType() {
		return version;
	}

	@Override
	public byte[] getData() {
		return payload;
	}

	@Override
	public byte[] getHeader() {
		return signatureBytes;
	}

	/**
	 * Returns null for a null key. The match count is cast to short before it is written, so 70000
	 * becomes 70000 - 65536 = 4464, and counts that differ by 65536 give the same MAC.
	 */
	@Override
	public byte[] encode(byte[] key) {
		if (key == null) {
			return null;
		}
		// MAC over the payload followed by the match count as two bytes
		Mac h = new DefaultHmac();
		h.init(key);
		h.wipe(getData());
		byte[] buf2 = new byte[2];
		DataUtils.writeShort((short) getMatchCount(), buf2, 0);
		h.wipe(buf2);
		return h.finish();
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

	public short getExtra() {
		return extra;
	}

	public short getQuestionCountA() {
		return questionCountA;
	}

	public short getQuestionCount() {
		return questionCount;
	}

	/**
	 * The loop reads exactly 64 byte arrays, so the stream must contain all of them or the read
	 * fails and is rethrown as a ProtocolException. Each call re-reads raw from the start and
	 * overwrites the fields.
	 */
	public void parse(Codec codec) throws ProtocolException {
		try {
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(codec.encode(raw));
			DataInputStream input = new DataInputStream(bytesIn);
			version = Serializer.readByte(input);
			payload = Serializer.readByteArray(input);
			signatureBytes = Serializer.readByteArray(input);
			groupCount = Serializer.readVarInt(input);
			timestamp = Serializer.readNullableDate(input);
			pmId = Serializer.readVarInt(input);
			pmCount = Serializer.readVarInt(input);
			for (int i = 0; i < pageIds.length; i ++) {
				pageIds[i] = Serializer.readByteArray(input);
			}
		}
		catch (Exception err) {
			throw new ProtocolException((short) 14, codec, err, (byte) 3);
		}
	}

	@Override
	public String toString() {
		// The timestamp appears as milliseconds since the epoch, or 0 when it is null; each
		// non-null page id appears in hex with its slot index.
		StringBuffer buff = new StringBuffer(256);
		buff.append("replyset=")
			.append('[')
			.append("MUID=")
			.append(muid)
			.append("; MCNT=")
			.append(matchCount)
			.append("; QNUM=")
			.append(questionNumber)
			.append("; PNUM=")
			.append(pageNumber)
			.append("; QCTN=")
			.append(questionCount)
			.append("; QCTA=")
			.append(questionCountA)
			.append("; FLAG=")
			.append(flags)
			.append("; GCNT=")
			.append(groupCount)
			.append("; CDAT=")
			.append(this.timestamp != null ? this.timestamp.getTime() : 0)
			.append("; PMID=")
			.append(pmId)
			.append("; PMC=")
			.append(pmCount);
		if (pageIds != null) {
			for (int i = 0; i < pageIds.length; i ++) {
				if (pageIds[i] != null) {
					buff.append("; PPID" + i + "=");
					buff.append(StringUtil.bytesToHex(pageIds[i]));
				}
			}
			buff.append(']');
		}
		return buff.toString();
	}
}
