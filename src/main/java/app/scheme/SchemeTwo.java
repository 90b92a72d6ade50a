package app.scheme;

/**
 * Cipher type 2; its password key is as long as the keys the client derives from passwords.
 */
public class SchemeTwo implements CipherScheme {
    public int getType() {
        return 2;
    }

    public int getKeySize() {
        return 32;
    }
}
