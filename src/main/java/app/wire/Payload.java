package app.wire;

import app.synevel.MelVariable;

/**
 * A MEL variable read from or written to a variable table.
 */
public class Payload extends MelVariable {
    public Payload(String name, byte[] value) {
        super(name, value);
    }
}
