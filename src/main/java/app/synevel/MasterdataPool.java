package app.synevel;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.logging.Serializer;
import app.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A change the client made to one master-data record (a "client master-data update"), kept in
 * table MasterdataClientUpdate until the server acknowledges it (sync command 86). It holds the
 * previous values (primary record) and the changed ones (secondary record) of the fields, the
 * synevel that made the change and two flags; serialize encrypts all of that into one block.
 * <p>
 * Block: varint owner, bool disableAutoGroup, bool disableAutoClear, then per record (previous,
 * changed): group, filter1-3, filter4-6 (nullable longs), description, payload (tagged
 * serialization, empty for none). It is compressed by the codec and encrypted with the UTF-8 key
 * as nonce. Upload form (writeTo, request section 84): poolId, key, change time, block.
 */
public class MasterdataPool {
    protected long poolId;
    protected String key;
    protected long timestamp;
    protected byte[] encryptedData;
    protected MasterdataCBO primaryRecord;
    protected MasterdataCBO secondaryRecord;
    protected int owner;
    protected boolean disableAutoGroup;
    protected boolean disableAutoClear;

    public MasterdataPool(long poolId, String key, long timestamp, byte[] encryptedData) {
        this.poolId = poolId;
        this.key = key;
        this.timestamp = timestamp;
        this.encryptedData = encryptedData;
    }

    public MasterdataPool(long poolId, String key, long timestamp, MasterdataCBO previous, MasterdataCBO changed,
            int owner, boolean disableAutoGroup, boolean disableAutoClear) {
        this.poolId = poolId;
        this.key = key;
        this.timestamp = timestamp;
        this.primaryRecord = previous;
        this.secondaryRecord = changed;
        this.owner = owner;
        this.disableAutoGroup = disableAutoGroup;
        this.disableAutoClear = disableAutoClear;
    }

    public void serialize(Codec codec, Cipher cipher) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Serializer.writeVarInt(owner, out);
        Serializer.writeBool(disableAutoGroup, out);
        Serializer.writeBool(disableAutoClear, out);
        writeRecord(primaryRecord, out);
        writeRecord(secondaryRecord, out);
        out.close();
        encryptedData = cipher.process(codec.decode(bytes.toByteArray()), StringUtil.getUtf8Bytes(key));
    }

    /** Restores the two records; with clearData the encrypted block is dropped afterwards. */
    public void deserialize(Codec codec, Cipher cipher, boolean clearData) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                codec.encode(cipher.process(encryptedData, StringUtil.getUtf8Bytes(key)))));
        owner = Serializer.readVarInt(in);
        disableAutoGroup = Serializer.readBool(in);
        disableAutoClear = Serializer.readBool(in);
        primaryRecord = readRecord(in, codec, cipher);
        secondaryRecord = readRecord(in, codec, cipher);
        if (clearData) encryptedData = null;
    }

    private static void writeRecord(MasterdataCBO r, DataOutput out) throws IOException {
        Serializer.writeString(r.getPoolGroup(), out);
        Serializer.writeString(r.getFilter1(), out);
        Serializer.writeString(r.getFilter2(), out);
        Serializer.writeString(r.getFilter3(), out);
        Serializer.writeNullableLong(r.getFilter4(), out);
        Serializer.writeNullableLong(r.getFilter5(), out);
        Serializer.writeNullableLong(r.getFilter6(), out);
        Serializer.writeString(r.getDescription(), out);
        Serializer.writeByteArray(Serializer.serialize(r.getPayload()), out);
    }

    private MasterdataCBO readRecord(DataInput in, Codec codec, Cipher cipher) throws IOException {
        MasterdataCBO r = new MasterdataCBO(poolId, key);
        String group = Serializer.readString(in);
        String f1 = Serializer.readString(in);
        String f2 = Serializer.readString(in);
        String f3 = Serializer.readString(in);
        Long f4 = Serializer.readNullableLong(in);
        Long f5 = Serializer.readNullableLong(in);
        Long f6 = Serializer.readNullableLong(in);
        String description = Serializer.readString(in);
        Object payload = Serializer.deserialize(Serializer.readByteArray(in));
        r.assignFields(group, f1, f2, f3, f4, f5, f6, description, payload, codec, cipher);
        return r;
    }

    public void writeTo(DataOutput out) throws IOException {
        Serializer.writeVarLong(poolId, out);
        Serializer.writeString(key, out);
        Serializer.writeVarLong(timestamp, out);
        Serializer.writeByteArray(encryptedData, out);
    }

    public long getPoolId() {
        return poolId;
    }

    /** The key of the changed record (column key of MasterdataClientUpdate). */
    public String getPoolGroup() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    /** The values before the change. */
    public MasterdataCBO getPrimaryRecord() {
        return primaryRecord;
    }

    /** The changed values. */
    public MasterdataCBO getSecondaryRecord() {
        return secondaryRecord;
    }
}
