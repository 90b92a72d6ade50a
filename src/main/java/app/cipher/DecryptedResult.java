package app.cipher;

import app.crypto.Cipher;
import app.scheme.CipherScheme;

/**
 * The cipher of a scheme with the key a password gave for it.
 */
public class DecryptedResult extends Cipher {
    public DecryptedResult(CipherScheme scheme, byte[] key) {
        super(scheme.getType(), key);
    }
}
