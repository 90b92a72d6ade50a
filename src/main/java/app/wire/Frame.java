package app.wire;

import app.synevel.Synevel;

/**
 * A synevel as stored in table Synevel: id, move count, filter value (name bytes), flag, the
 * encoded data and the key (ackTimestamp).
 */
public class Frame extends Synevel {
    public Frame(Synevel synevel) {
        super(synevel);
    }

    public Frame(int muid, int moveCount, byte[] nameBytes, byte flag, byte[] data, long key) {
        this.muid = muid;
        this.moveCount = moveCount;
        this.nameBytes = nameBytes;
        this.flag = flag;
        this.data = data;
        this.key = key;
    }
}
