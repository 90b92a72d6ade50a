package app.cipher;

import app.crypto.Cipher;

/**
 * The cipher of unencrypted data (type 0).
 */
public class NoCipherResult extends Cipher {
    public NoCipherResult() {
        super(0, null);
    }
}
