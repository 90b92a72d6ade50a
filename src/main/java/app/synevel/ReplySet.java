/*
 * Wraps one reply set made of a header (muid, message count, question and part numbers, counts,
 * nnum, flags) and an encoded payload. The payload carries a kind byte, two data arrays, counters,
 * a timestamp and 64 part-id slots. The full constructor fills the body fields and calls
 * encodeBody, while the header-only and database constructors keep just the payload, so decodeBody
 * must run before getData, getHeader or getType return body values. encode, the app.store.Codec
 * method, yields an HMAC over the data and message count, which the full constructor stores as the
 * header array.
 */
package app.synevel;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import app.crypto.Cipher;
import hmac.DefaultHmac;
import hmac.Mac;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ReplySet implements app.store.Codec {

    protected int muid;
    protected int messageCount;
    protected short questionNumber;
    protected short partNumber;
    protected short nnum;
    protected byte[] payload;
    protected short questionCta;
    protected short questionCtn;
    protected byte flags;

    protected byte kind;
    protected byte[] dataA;
    protected byte[] dataB;
    protected int gcnt;
    protected Date timestamp;
    protected int pmid;
    protected int pmc;
    /**
     * encodeBody writes, and decodeBody reads, all 64 slots in index order.
     */
    protected final byte[][] partIds = new byte[64][];

    @Override
    public byte getType() {
        return kind;
    }

    @Override
    public byte[] getData() {
        return dataA;
    }

    @Override
    public byte[] getHeader() {
        return dataB;
    }

    /**
     * Returns null for a null key. Otherwise the MAC input is getData() followed by the message
     * count cast to a short, so only its low 16 bits count: 70000 (0x11170) contributes 0x1170.
     * The result is what mac.finish() returns after both wipe calls.
     */
    @Override
    public byte[] encode(byte[] key) {
        if (key == null) {
            return null;
        }
        final Mac mac = new DefaultHmac();
        mac.init(key);
        mac.wipe(getData());
        byte[] buf = new byte[2];
        DataUtils.writeShort((short) getMessageCount(), buf, 0);
        mac.wipe(buf);
        return mac.finish();
    }

    /**
     * The arrays payload, dataA and dataB are shared with the source, while partIds slots are
     * copied into this instance's own array.
     */
    public void copyFrom(final ReplySet replySet) {
        this.muid = replySet.muid;
        this.messageCount = replySet.messageCount;
        this.questionNumber = replySet.questionNumber;
        this.partNumber = replySet.partNumber;
        this.questionCta = replySet.questionCta;
        this.questionCtn = replySet.questionCtn;
        this.flags = replySet.flags;
        this.nnum = replySet.nnum;
        this.payload = replySet.payload;
        this.kind = replySet.kind;
        this.dataA = replySet.dataA;
        this.dataB = replySet.dataB;
        this.gcnt = replySet.gcnt;
        this.timestamp = replySet.timestamp;
        this.pmid = replySet.pmid;
        this.pmc = replySet.pmc;
        System.arraycopy(replySet.partIds, 0, this.partIds, 0, replySet.partIds.length);
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getMessageCount() {
        return messageCount;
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

    public short getPartNumber() {
        return partNumber;
    }

    public short getQuestionCta() {
        return questionCta;
    }

    public short getQuestionCtn() {
        return questionCtn;
    }

    public short getNnum() {
        return nnum;
    }

    public void decodeBody(Codec codec) throws ProtocolException {
        ByteArrayInputStream byteInputStream;
        DataInputStream dataInputStream;
        int i;
        try {
            // codec.encode turns the stored payload back into the bytes that encodeBody wrote.
            byteInputStream = new ByteArrayInputStream(codec.encode(payload));
            dataInputStream = new DataInputStream(byteInputStream);
            // Field order must match encodeBody exactly: kind, dataA, dataB, gcnt, timestamp,
            // pmid, pmc, then the 64 part ids.
            kind = Serializer.readByte(dataInputStream);
            dataA = Serializer.readByteArray(dataInputStream);
            dataB = Serializer.readByteArray(dataInputStream);
            gcnt = Serializer.readVarInt(dataInputStream);
            timestamp = Serializer.readNullableDate(dataInputStream);
            pmid = Serializer.readVarInt(dataInputStream);
            pmc = Serializer.readVarInt(dataInputStream);
            for (i = 0; i < 64; i++) {
                partIds[i] = Serializer.readByteArray(dataInputStream);
            }
        } catch (Exception e) {
            // Any read failure is reported as ProtocolException code 14 with the codec attached.
            throw new ProtocolException((short) 14, codec, e, (byte) 3);
        }
    }

    public void setQuestionNumber(short questionNumber) {
        this.questionNumber = questionNumber;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setPartNumber(short partNumber) {
        this.partNumber = partNumber;
    }

    public void setQuestionCta(short questionCta) {
        this.questionCta = questionCta;
    }

    public void setQuestionCtn(short questionCtn) {
        this.questionCtn = questionCtn;
    }

    /**
     * Sets only the header fields and the encoded payload; body fields stay at their defaults
     * until decodeBody.
     */
    public ReplySet(int muid, int messageCount, short questionNumber, short partNumber, short questionCtn, short questionCta, short nnum, byte flags, byte[] payload) {
        this.muid = muid;
        this.messageCount = messageCount;
        this.questionNumber = questionNumber;
        this.partNumber = partNumber;
        this.questionCtn = questionCtn;
        this.questionCta = questionCta;
        this.nnum = nnum;
        this.flags = flags;
        this.payload = payload;
    }


    /**
     * Question and part numbers start at -2, and the counts and flags at 0. Callers can change
     * them later through the setters, which do not touch the payload.
     */
    public ReplySet(final Codec codec, final int muid, final short nnum, final int messageCount, final int gcnt, final Date timestamp, final int pmid, final int pmc, final byte[][] partIds, final Cipher cipher, final byte kind, final byte[] dataA) throws IOException {
        this.muid = muid;
        this.messageCount = messageCount;
        this.nnum = nnum;
        this.flags = 0;
        this.questionNumber = -2;
        this.partNumber = -2;
        this.questionCta = 0;
        this.questionCtn = 0;
        this.kind = kind;
        // Kind 0 stores empty data and header arrays and ignores both the dataA argument and the
        // cipher.
        if (kind == 0) {
            this.dataA = new byte[0];
            this.dataB = new byte[0];
        } else {
            this.dataA = dataA;
            // dataA and messageCount must already be set here, since encode reads both through
            // getData and getMessageCount.
            this.dataB = this.encode(cipher.getKey());
        }
        this.gcnt = gcnt;
        this.timestamp = timestamp;
        this.pmid = pmid;
        this.pmc = pmc;
        // A partIds array longer than 64 throws, and a shorter one leaves the remaining slots
        // null.
        System.arraycopy(partIds, 0, this.partIds, 0, partIds.length);
        // Runs last so the payload reflects every body field set above.
        this.encodeBody(codec);
    }

    public ReplySet(ReplySet replySet) {
        copyFrom(replySet);
    }

    protected void encodeBody(Codec codec) throws IOException {
        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
        Serializer.writeTypeTag(kind, dataOutputStream);
        Serializer.writeByteArray(dataA, dataOutputStream);
        Serializer.writeByteArray(dataB, dataOutputStream);
        Serializer.writeVarInt(gcnt, dataOutputStream);
        Serializer.writeDate(timestamp, dataOutputStream);
        Serializer.writeVarInt(pmid, dataOutputStream);
        Serializer.writeVarInt(pmc, dataOutputStream);
        for (int i = 0; i < 64; i++) {
            Serializer.writeByteArray(partIds[i], dataOutputStream);
        }
        // The payload is the codec.decode output, which decodeBody reverses with codec.encode.
        payload = codec.decode(byteOutputStream.toByteArray());
    }

    @Override
    public String toString() {
        int i = 0;
        StringBuffer buffer = new StringBuffer(256);
        buffer.append("replyset=[");
        buffer.append("MUID=");
        buffer.append(muid);
        buffer.append("; ");
        buffer.append("MCNT=");
        buffer.append(messageCount);
        buffer.append("; ");
        buffer.append("QNUM=");
        buffer.append(questionNumber);
        buffer.append("; ");
        buffer.append("PNUM=");
        buffer.append(partNumber);
        buffer.append("; ");
        buffer.append("QCTN=");
        buffer.append(questionCtn);
        buffer.append("; ");
        buffer.append("QCTA=");
        buffer.append(questionCta);
        buffer.append("; ");
        buffer.append("FLAG=");
        buffer.append(flags);
        buffer.append("; ");
        buffer.append("GCNT=");
        buffer.append(gcnt);
        buffer.append("; ");
        buffer.append("CDAT=");
        // A null timestamp prints as 0.
        buffer.append(timestamp != null ? timestamp.getTime() : 0);
        buffer.append("; ");
        buffer.append("PMID=");
        buffer.append(pmid);
        buffer.append("; ");
        buffer.append("PMC=");
        buffer.append(pmc);
        if (partIds != null) {
            for (; i < 64; i++) {
                if (partIds[i] != null) {
                    buffer.append("; ");
                    buffer.append("PPID" + i + "=");
                    buffer.append(StringUtil.bytesToHex(partIds[i]));
                }
            }
            buffer.append(']');
        }
        return buffer.toString();
    }

    /**
     * Writes only muid, message count, nnum and the payload; the question, part, count and flag
     * header fields are not written. The return value is the payload length alone, which requires
     * a non-null payload.
     */
    public int writeTo(DataOutput output) throws IOException {
        Serializer.writeVarInt(muid, output);
        Serializer.writeVarInt(messageCount, output);
        Serializer.writeShort(nnum, output);
        Serializer.writeByteArray(payload, output);
        return payload.length;
    }

    /**
     * Maps the row's match count to messageCount, page number to partNumber, question count to
     * questionCtn, question count A to questionCta and extra to nnum. The raw bytes become the
     * payload, which decodeBody must decode.
     */
    public ReplySet(app.model.ReplySet dbReplySet, Codec payloadCodec, Cipher cipher){
        this(dbReplySet.getMuid(), dbReplySet.getMatchCount(), dbReplySet.getQuestionNumber(), dbReplySet.getPageNumber(), dbReplySet.getQuestionCount(), dbReplySet.getQuestionCountA(), dbReplySet.getExtra(), dbReplySet.getFlags(), dbReplySet.getRaw());
    }
}
