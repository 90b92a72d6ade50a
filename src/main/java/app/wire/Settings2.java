package app.wire;

import app.synevel.ExtendedRecord;

/**
 * A stored push notification (row of the SynevelNotification table): the synevel it is for, its
 * priority (the record's version), whether it deletes (compressed flag), plays the ringtone
 * (deleted flag) or goes to the notification center, whether it is still valid, and its data.
 */
public class Settings2 extends ExtendedRecord {

    private final boolean valid;

    private final boolean forNotificationCenter;

    private final byte[] compressedData;

    public Settings2(int synevelUID, byte syncPrio, boolean isDelete, boolean isValid, boolean useRingtone,
            boolean isForNotificationCenter, byte[] compressedData) {
        super();
        this.muid = synevelUID;
        this.version = syncPrio;
        this.compressed = isDelete;
        this.deleted = useRingtone;
        this.valid = isValid;
        this.forNotificationCenter = isForNotificationCenter;
        this.compressedData = compressedData;
    }
}
