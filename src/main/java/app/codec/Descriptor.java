package app.codec;

import app.form.MelVar;

/**
 * Named byte value with an index and a timestamp.
 */
public class Descriptor extends MelVar {
    /**
     * Stores uid in the index field and the index argument in timestamp.
     */
    public Descriptor(String name, short uid, long index, byte[] b) {
        this.name = name;
        this.index = uid;
        this.timestamp = index;
        this.value = b;
    }
}
