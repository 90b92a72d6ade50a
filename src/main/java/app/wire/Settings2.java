package app.wire;

import app.synevel.ExtendedRecord;

/**
 * A synevel notification as stored in table SynevelNotification: id, sync priority (version),
 * the delete/valid/ringtone flags (compressed, encrypted, deleted), whether it goes to the
 * notification center (modified) and the encoded data.
 */
public class Settings2 extends ExtendedRecord {
    public Settings2(int muid, byte syncPrio, boolean isDelete, boolean isValid, boolean useRingtone,
            boolean isForNotificationCenter, byte[] data) {
        this.muid = muid;
        this.version = syncPrio;
        this.compressed = isDelete;
        this.encrypted = isValid;
        this.deleted = useRingtone;
        this.modified = isForNotificationCenter;
        this.data = data;
    }
}
