package app.wire;

import app.synevel.StoredMelVariable;

/**
 * A data container read from the DataContainer table: name, upload priority, creation time and
 * the stored (compressed) body.
 */
public class Header extends StoredMelVariable {
    public Header(String name, short uploadPrio, long creationTimestamp, byte[] body) {
        super(name, uploadPrio, creationTimestamp, body);
    }
}
