package app.codec;

import app.form.SyneVel;

/**
 * SyneVel with a copy constructor and a constructor
 * that sets its fields directly.
 */
public class Block extends SyneVel {
    public Block(SyneVel ps) {
        super(ps);
    }
    /**
     * Runs SyneVel's no-argument constructor, then stores offset in flag and bytes in payload.
     */
    public Block(int uid, int count, byte[] bytes, byte offset,
                            byte[] b) {
        this.moduleUid = uid;
        this.matchCount = count;
        this.payload = bytes;
        this.flag = offset;
        this.data = b;
    }
}
