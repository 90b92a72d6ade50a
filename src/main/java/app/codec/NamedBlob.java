/*
 * Passes a name and byte array straight to MelVarEntry's constructor.
 */
package app.codec;

import app.form.MelVarEntry;

/**
 * Named byte value.
 */
public class NamedBlob extends MelVarEntry {
    public NamedBlob(String n, byte[] b) {
        super(n, b);
    }
}
