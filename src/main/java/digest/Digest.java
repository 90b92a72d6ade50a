package digest;

/**
 * A message digest fed byte by byte, as HmacCore uses it.
 */
public interface Digest {
    int getDigestLength();

    void reset();

    void update(byte b);

    void update(byte[] data);

    /** Completes the digest, returns it and starts over. */
    byte[] doFinal();

    /** Completes the digest into the start of buf and starts over. */
    void wipe(byte[] buf);
}
