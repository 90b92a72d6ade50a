package app.wire;

import app.synevel.MasterdataCBO;

/**
 * A master-data record read from the store (rows of Masterdata): texts in plain form, payload
 * still encrypted.
 */
public class Record extends MasterdataCBO {
    public Record(long poolId, String poolGroup, String key, String filter1, String filter2, String filter3,
            Long filter4, Long filter5, Long filter6, String description, byte type, byte[] iv, byte[] hmac,
            byte[] encryptedPayload) {
        super(poolId, key);
        this.poolGroup = poolGroup;
        this.filter1 = filter1;
        this.filter2 = filter2;
        this.filter3 = filter3;
        this.filter4 = filter4;
        this.filter5 = filter5;
        this.filter6 = filter6;
        this.description = description;
        this.type = type;
        this.iv = iv;
        this.hmac = hmac;
        this.encryptedPayload = encryptedPayload;
    }
}
