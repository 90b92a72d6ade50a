package app.scheme;

/**
 * Cipher type 4; its password key is as long as the keys the client derives from passwords.
 */
public class SchemeFour implements CipherScheme {
    public int getType() {
        return 4;
    }

    public int getKeySize() {
        return 32;
    }
}
