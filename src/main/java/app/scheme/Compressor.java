package app.scheme;

/**
 * Cipher type 1; its password key is as long as the keys the client derives from passwords.
 */
public class Compressor implements CipherScheme {
    public int getType() {
        return 1;
    }

    public int getKeySize() {
        return 32;
    }
}
