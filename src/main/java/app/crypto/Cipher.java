package app.crypto;

import java.security.MessageDigest;

import app.util.StringUtil;

/**
 * The symmetric cipher of a synevel (and of the data keyed by it). Every operation XORs the data
 * with a key stream drawn from the key and the given nonce, so the same call encrypts and
 * decrypts. Type 0 is no encryption: data passes through unchanged.
 */
public class Cipher {
    private final int type;
    private final byte[] key;

    public Cipher(int type, byte[] key) {
        this.type = type;
        this.key = key == null ? new byte[0] : key;
    }

    public int getType() {
        return type;
    }

    public byte[] getKey() {
        return key;
    }

    /** Encrypts or decrypts data under the nonce; null stays null. */
    public byte[] process(byte[] data, byte[] nonce) {
        if (data == null || type == 0) {
            return data;
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] out = new byte[data.length];
            byte[] block = null;
            for (int i = 0; i < data.length; i++) {
                if (i % 32 == 0) {
                    md.reset();
                    md.update(key);
                    if (nonce != null) {
                        md.update(nonce);
                    }
                    final int counter = i / 32;
                    md.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter, (byte) type});
                    block = md.digest();
                }
                out[i] = (byte) (data[i] ^ block[i % 32]);
            }
            return out;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts UTF-8 text; null stays null. */
    public String decrypt(byte[] data, byte[] nonce) {
        return data == null ? null : StringUtil.bytesToString(process(data, nonce));
    }

    /** Encrypts the UTF-8 bytes of the text; null stays null. */
    public byte[] encrypt(String text, byte[] nonce) {
        return text == null ? null : process(StringUtil.getUtf8Bytes(text), nonce);
    }

    /**
     * Encrypts one serialized item under the iv. The item counter does not enter the key stream,
     * so the reader, which only knows the iv, decrypts it.
     */
    public byte[] encrypt(byte[] data, byte[] iv, byte[] counter) {
        return process(data, iv);
    }

    /** Decrypts one serialized item under the iv; the reason tells what it is read for. */
    public byte[] decrypt(byte[] data, byte[] iv, int reason) {
        return process(data, iv);
    }
}
