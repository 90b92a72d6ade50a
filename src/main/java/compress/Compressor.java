package compress;

import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher scheme 1: AES with a 128-bit key in counter mode. The IV, padded with zeros to one block,
 * is the first counter block, so the same transform both encrypts and decrypts.
 */
public class Compressor {

    private static final int KEY_LENGTH = 16;

    /** Length of the key this scheme takes, in bytes. */
    public int getOutputLength() {
        return KEY_LENGTH;
    }

    public byte[] transform(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        byte[] counter = new byte[16];
        if (iv != null) {
            System.arraycopy(iv, 0, counter, 0, Math.min(iv.length, counter.length));
        }
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, KEY_LENGTH, "AES"), new IvParameterSpec(counter));
        return aes.doFinal(data);
    }
}
