package app.scheme;

/**
 * Cipher type 5; its password key is as long as the keys the client derives from passwords.
 */
public class SchemeFive implements CipherScheme {
    public int getType() {
        return 5;
    }

    public int getKeySize() {
        return 32;
    }
}
