/*
 * Represents one reply with a header (question number and count, item count), 64 indexed key
 * slots, per-item extra byte arrays and an encoded body (signature). The body holds the part
 * number, nnum, questionCta, creation date and item records. The full constructor builds the body
 * with encodeBody, while the database and copy constructors carry the encoded body without its
 * decoded fields, so decodeBody must run to fill them. keysMatch compares key slots under a 64-bit
 * filter, and invalidate returns a marked copy instead of changing the instance.
 */
package app.synevel;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class Reply {

    protected short questionNum;
    protected short questionCtn;
    protected byte[][] extras;
    protected Date createdAt;
    protected byte[] signature;
    protected short partNum;
    /**
     * There are always 64 slots, indexed 0..63, and a null slot means no key at that index.
     * writeTo, describeKeys and keysMatch all walk every slot.
     */
    protected final byte[][] keyValues = new byte[64][];
    protected short nnum;
    protected short questionCta;
    /**
     * Null while the reply is valid; it is set only on the copy returned by invalidate or from the
     * database row.
     */
    protected Long invalidAt = null;
    protected ReplyItem[] records = null;
    /**
     * Number of records, which is also how many extras entries writeTo and decodeBody read, so
     * extras must hold at least this many.
     */
    protected int count = 0;

    protected Reply() {
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public byte[] getSignature() {
        return signature;
    }

    public long getInvalidAt() {
        return invalidAt == null ? 0 : invalidAt;
    }

    public short getNnum() {
        return nnum;
    }

    public byte[][] getKeyValues() {
        return keyValues;
    }

    public String describeKeys() {
        StringBuffer kb = new StringBuffer();
        byte[] value;
        // Only non-null slots are emitted, each as the hex index, 'K', the hex value and 'V'; a
        // reply with every slot empty yields an empty string.
        for (int key = 0; key < 64; ++key) {
            if ((value = keyValues[key]) != null) {
                kb.append(StringUtil.longToHex((long) key));
                kb.append('K');
                kb.append(StringUtil.bytesToHex(value));
                kb.append('V');
            }
        }
        return kb.toString();
    }

    public short getPartNum() {
        return partNum;
    }

    public short getQuestionCta() {
        return questionCta;
    }

    public short getQuestionCtn() {
        return questionCtn;
    }

    public short getQuestionNum() {
        return questionNum;
    }

    public ReplyItem[] getRecords() {
        return records;
    }

    // Parses the format written by describeKeys: <hex index>K<hex value>V, repeated
    public static byte[][] parsePairs(final String spec) {
        int ckIdx;
        int cvIdx;
        byte[][] pairs = new byte[64][];
        String rem = spec.trim();
        // Each pass takes the first K and the first V of the remainder, and hex digits never
        // contain K or V, so the separators are unambiguous. An empty or blank spec returns 64
        // null slots, and an index above 63 throws ArrayIndexOutOfBoundsException.
        while (rem.length() > 0) {
            cvIdx = rem.indexOf('K');
            ckIdx = rem.indexOf('V');
            pairs[(int) StringUtil.parseHexLong(rem.substring(0, cvIdx))] = StringUtil.hexToBytes(rem.substring(cvIdx + 1, ckIdx));
            rem = rem.substring(ckIdx + 1);
        }
        return pairs;
    }

    /**
     * Returns false at the first slot whose filter bit is set and whose K and W entries differ per
     * DataUtils.bytesEqual; slots with a clear bit are ignored. For filter 5 (binary 101) only
     * slots 0 and 2 are compared, and filter 0 always matches. The shift is done on a long so that
     * bits 32..63 reach slots 32..63.
     */
    public static boolean keysMatch(long filter, byte[][] K, byte[][] W) {
        for (int i = 0; i < 64; ++i) {
            if (!(DataUtils.bytesEqual(K[i], W[i]) || (((long) 1) << i & filter) == 0)) {
                return false;
            }
        }
        return true;
    }

    public void decodeBody(Codec codec) throws ProtocolException {
        int i;
        ByteArrayInputStream byteInputStream;
        DataInputStream dataInputStream;
        ReplyItem item;
        try {
            // The stored signature goes through codec.encode to recover the body bytes that
            // encodeBody wrote, read in the same order.
            byteInputStream = new ByteArrayInputStream(codec.encode(signature));
            dataInputStream = new DataInputStream(byteInputStream);
            this.partNum = Serializer.readShort(dataInputStream);
            this.nnum = Serializer.readShort(dataInputStream);
            this.questionCta = Serializer.readShort(dataInputStream);
            this.createdAt = Serializer.readNullableDate(dataInputStream);
            this.records = new ReplyItem[count];
            for (i = 0; i < count; i++) {
                (item = new ReplyItem()).readFields(dataInputStream);
                // Item values are not in the body, so each record takes its value from the
                // matching extras entry.
                item.setValueBytes(extras[i]);
                this.records[i] = item;
            }
        } catch (Exception e) {
            // Any failure, including a short stream or too few extras, is wrapped in
            // ProtocolException with code 15 and the codec.
            throw new ProtocolException((short) 15, codec, e, (byte) 3);
        }
    }

    /**
     * Returns null if already invalidated; otherwise returns a copy carrying actual as its
     * invalidation time and leaves this instance valid.
     */
    public Reply invalidate(long actual) {
        Reply reply;
        if (invalidAt != null) {
            return null;
        }
        (reply = new Reply(this)).invalidAt = new Long(actual);
        return reply;
    }

    public boolean isValid() {
        return invalidAt == null;
    }

    public boolean matchesReply(long filter, Reply reply) {
        return keysMatch(filter, reply.getKeyValues(), this.keyValues);
    }

    public boolean matchesKeys(long filter, byte[][] keyValues) {
        return keysMatch(filter, keyValues, this.keyValues);
    }

    private void encodeBody(Codec codec) throws IOException {
        int i;
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(512);
        DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
        Serializer.writeShort(partNum, dataOutputStream);
        Serializer.writeShort(nnum, dataOutputStream);
        Serializer.writeShort(questionCta, dataOutputStream);
        Serializer.writeDate(createdAt, dataOutputStream);
        for (i = 0; i < count; i++) {
            records[i].writeFields(dataOutputStream);
        }
        signature = codec.decode(byteOutputStream.toByteArray());
    }

    public Reply(final Reply reply) {
        this(reply, false);
    }

    /**
     * With clearDate true the copy is valid regardless of the source. Key slots go into this
     * instance's own array, extras and signature are shared by reference, and body fields and
     * records stay unset until decodeBody.
     */
    public Reply(final Reply reply, final boolean clearDate) {
        this.questionNum = reply.questionNum;
        this.questionCtn = reply.questionCtn;
        this.count = reply.count;
        this.extras = reply.extras;
        if (clearDate) {
            this.invalidAt = null;
        } else {
            this.invalidAt = reply.invalidAt;
        }
        System.arraycopy(reply.keyValues, 0, this.keyValues, 0, reply.keyValues.length);
        this.signature = reply.signature;
    }


    /**
     * The num argument is stored as questionCta. count comes from records.length, and extras come
     * from each record's value bytes. encodeBody runs last so the signature covers every field set
     * above; a keyValues array longer than 64 throws.
     */
    public Reply(final short questionCtn, final short num, final short questionNum, final short partNum, final short nnum,
                 final Date createdAt, final byte[][] keyValues, final ReplyItem[] records, final Codec codec
    ) throws IOException {
        this.questionNum = questionNum;
        this.questionCtn = questionCtn;
        System.arraycopy(keyValues, 0, this.keyValues, 0, keyValues.length);
        final byte[][] extras = new byte[this.count = records.length][];
        for (int i = 0; i < this.count; i++) {
            extras[i] = records[i].getValueBytes();
        }
        this.extras = extras;
        this.partNum = partNum;
        this.nnum = nnum;
        this.questionCta = num;
        this.createdAt = createdAt;
        this.records = records;
        encodeBody(codec);
    }

    public int writeTo(DataOutput output) throws IOException {
        // The returned total starts at 80 and adds DataUtils.lengthOf for each key slot and extra,
        // plus the signature length. For example, slot lengths summing to 16, no extras and a
        // 32-byte signature give 128.
        int lenAcc = 80;
        Serializer.writeShort(questionNum, output);
        Serializer.writeShort(questionCtn, output);
        Serializer.writeVarInt(count, output);
        byte buf[];
        // All 64 slots are written, each after its index tag, and tag 64 then marks the end of the
        // slots before the extras.
        for (int i = 0; i < 64; ++i) {
            buf = keyValues[i];
            Serializer.writeTypeTag((byte) i, output);
            Serializer.writeByteArray(buf, output);
            lenAcc += DataUtils.lengthOf(buf);
        }
        Serializer.writeTypeTag((byte) 64, output);
        for (int i = 0; i < count; ++i) {
            buf = extras[i];
            Serializer.writeByteArray(buf, output);
            lenAcc += DataUtils.lengthOf(buf);
        }
        Serializer.writeByteArray(signature, output);
        lenAcc += signature.length;
        return lenAcc;
    }

    @Override
    public String toString() {
        int i = 0;
        byte[] value;
        StringBuffer buffer = new StringBuffer();
        buffer.append("reply=[");
        buffer.append("QNUM=");
        buffer.append(questionNum);
        buffer.append("; ");
        buffer.append("PNUM=");
        buffer.append(partNum);
        buffer.append("; ");
        buffer.append("NNUM=");
        buffer.append(nnum);
        buffer.append("; ");
        buffer.append("QCTN=");
        buffer.append(questionCtn);
        buffer.append("; ");
        buffer.append("QCTA=");
        buffer.append(questionCta);
        buffer.append("; ");
        buffer.append("INVAL=");
        buffer.append(invalidAt);
        if (keyValues != null) {
            for (; i < 64; i++) {
                if ((value = keyValues[i]) != null) {
                    buffer.append("; ");
                    buffer.append("PID");
                    buffer.append(i);
                    buffer.append("=");
                    buffer.append(StringUtil.bytesToHex(value));
                }
            }
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Only the header, key, extras, invalidation and encoded-body fields come from the row;
     * partNum, nnum, questionCta, createdAt and records need decodeBody.
     */
    public Reply(final app.model.Reply dbReply, Codec payloadCodec) {
        this.questionNum = dbReply.getQuestionNumber();
        this.questionCtn = dbReply.getQuestionCount();
        System.arraycopy(dbReply.getPageIds(), 0, this.keyValues, 0, dbReply.getPageIds().length);
        this.count = dbReply.getItemCount();
        this.extras = dbReply.getSignatures();
        this.invalidAt = dbReply.getInvalid();
        this.signature = dbReply.getRaw();
    }
}
