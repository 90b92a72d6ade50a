package cipher;

import compress.Compressor;

/**
 * A key bound to its cipher scheme. The scheme is a stream cipher, so decrypting and encrypting
 * are the same transform.
 */
public class DecryptedResult {

    private final Compressor scheme;
    private final byte[] key;

    public DecryptedResult(Compressor scheme, byte[] key) {
        this.scheme = scheme;
        this.key = key;
    }

    public byte[] decrypt(byte[] data, byte[] iv) throws Exception {
        return scheme.transform(key, iv, data);
    }

    public byte[] encrypt(byte[] data, byte[] iv) throws Exception {
        return scheme.transform(key, iv, data);
    }

    public byte[] getKey() {
        return key;
    }
}
