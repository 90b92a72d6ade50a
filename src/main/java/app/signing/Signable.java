package app.signing;

/**
 * Content signed with a password: its cipher type, mix key and stored signature, and the signature
 * computed for a password.
 */
public interface Signable {
    byte getTypeId();

    byte[] getMixKey();

    byte[] getSignature();

    byte[] sign(byte[] pass);
}
