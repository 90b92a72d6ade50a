package app.scheme;

/**
 * Cipher type 3; its password key is as long as the keys the client derives from passwords.
 */
public class SchemeThree implements CipherScheme {
    public int getType() {
        return 3;
    }

    public int getKeySize() {
        return 32;
    }
}
