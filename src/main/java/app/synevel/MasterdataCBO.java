package app.synevel;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;

import java.io.DataInput;
import java.io.IOException;

/**
 * One master-data record of a pool: key, group, three text and three number filters, a
 * description and the encrypted payload. The server sends it (sync command 60) with its texts
 * encrypted under the pool cipher; decryptFields turns them into text before the record is stored.
 * The payload stays encrypted in the store and is decoded on use by resolvePayload.
 * <p>
 * Stream form (readFrom): group, key, filter1-3 and description as byte arrays holding the
 * encrypted UTF-8 text (cipher type 0: the plain text), filter4-6 as nullable longs, then the
 * encryption type byte, the IV, the HMAC and the payload bytes. The payload is the tagged
 * serialization of the value, compressed by the codec, then encrypted with the IV as nonce.
 */
public class MasterdataCBO {
    protected long poolId;
    protected String poolGroup;
    protected String key;
    protected String filter1;
    protected String filter2;
    protected String filter3;
    protected Long filter4;
    protected Long filter5;
    protected Long filter6;
    protected String description;
    protected byte type;
    protected byte[] iv;
    protected byte[] hmac;
    protected byte[] encryptedPayload;
    protected Object payload;
    protected boolean resolved;
    private byte[][] raw;

    public MasterdataCBO(long poolId) {
        this.poolId = poolId;
    }

    public MasterdataCBO(long poolId, String key) {
        this.poolId = poolId;
        this.key = key;
    }

    public void readFrom(DataInput in) throws IOException {
        raw = new byte[6][];
        for (int i = 0; i < 5; i++) {
            raw[i] = Serializer.readByteArray(in);
        }
        filter4 = Serializer.readNullableLong(in);
        filter5 = Serializer.readNullableLong(in);
        filter6 = Serializer.readNullableLong(in);
        raw[5] = Serializer.readByteArray(in);
        type = Serializer.readByte(in);
        iv = Serializer.readByteArray(in);
        hmac = Serializer.readByteArray(in);
        encryptedPayload = Serializer.readByteArray(in);
        resolved = false;
    }

    /**
     * Decrypts group, key, the text filters and the description read by readFrom; each text uses
     * the IV followed by its field number as nonce. With clearRaw the encrypted texts are dropped.
     */
    public void decryptFields(Cipher cipher, boolean clearRaw) {
        if (raw == null) return;
        String[] plain = new String[6];
        for (int i = 0; i < 6; i++) {
            plain[i] = cipher.decrypt(raw[i], DataUtils.concatByte(iv, (byte) i));
        }
        poolGroup = plain[0];
        key = plain[1];
        filter1 = plain[2];
        filter2 = plain[3];
        filter3 = plain[4];
        description = plain[5];
        if (clearRaw) raw = null;
    }

    /** Decodes the payload once; a record without payload bytes has a null payload. */
    public void resolvePayload(Codec codec, Cipher cipher) {
        if (resolved) return;
        payload = DataUtils.isEmptyBytes(encryptedPayload) ? null
                : Serializer.deserialize(codec.encode(cipher.process(encryptedPayload, iv)));
        resolved = true;
    }

    /** Sets every field and encodes the payload with the codec and cipher. */
    public void assignFields(String group, String filter1, String filter2, String filter3, Long filter4,
            Long filter5, Long filter6, String description, Object payload, Codec codec, Cipher cipher) {
        this.poolGroup = group;
        this.filter1 = filter1;
        this.filter2 = filter2;
        this.filter3 = filter3;
        this.filter4 = filter4;
        this.filter5 = filter5;
        this.filter6 = filter6;
        this.description = description;
        this.payload = payload;
        this.type = (byte) cipher.getType();
        this.encryptedPayload = payload == null ? null : cipher.process(codec.decode(Serializer.serialize(payload)), iv);
        this.resolved = true;
    }

    public long getPoolId() {
        return poolId;
    }

    public String getPoolGroup() {
        return poolGroup;
    }

    public String getKey() {
        return key;
    }

    public String getFilter1() {
        return filter1;
    }

    public String getFilter2() {
        return filter2;
    }

    public String getFilter3() {
        return filter3;
    }

    public Long getFilter4() {
        return filter4;
    }

    public Long getFilter5() {
        return filter5;
    }

    public Long getFilter6() {
        return filter6;
    }

    public String getDescription() {
        return description;
    }

    /** The encryption type. */
    public byte getType() {
        return type;
    }

    /** The encryption IV. */
    public byte[] getIv() {
        return iv;
    }

    /** The encryption HMAC. */
    public byte[] getHmac() {
        return hmac;
    }

    /** The encrypted payload. */
    public byte[] getEncryptedPayload() {
        return encryptedPayload;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "masterdata=[POOL=" + poolId + "; GROUP=" + poolGroup + "; KEY=" + key + "; TYPE=" + type
                + "; DATA=" + StringUtil.lengthToString(encryptedPayload) + "]";
    }
}
