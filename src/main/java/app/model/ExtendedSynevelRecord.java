/*
 * Extends SynevelRecord with a mode byte and four booleans exposed through getters, and
 * decodeFields simply runs the parent's decode.
 */
package app.model;

import app.codec2.Codec;
import app.error.ProtocolException;

public class ExtendedSynevelRecord extends SynevelRecord {

    protected byte extraMode;
    protected boolean ready;
    protected boolean active;
    protected boolean done;
    /**
     * Only enabled has an explicit initializer (false). The other four take Java defaults, and
     * decodeFields doesn't set any of them.
     */
    protected boolean enabled = false;

    public byte getExtraMode() {
        return extraMode;
    }

    public void decodeFields(Codec c) throws ProtocolException {
        super.decode(c);
    }

    public boolean getReady() {
        return ready;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getActive() {
        return active;
    }

    public boolean getDone() {
        return done;
    }
}
