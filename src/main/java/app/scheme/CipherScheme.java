package app.scheme;

/**
 * A cipher scheme of the version 14 store: the cipher type it stands for and the length of the key
 * derived from a password for it.
 */
public interface CipherScheme {
    int getType();

    int getKeySize();
}
