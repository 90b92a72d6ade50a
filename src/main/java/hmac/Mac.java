package hmac;

/**
 * An interface for implementing Message Authentication Codes (MACs). MACs
 * provide a way for a receiver of a message to check that the message is from
 * a certain authorised sender.
 */
public interface Mac {

    /**
     * Initialises the MAC with a key.
     *
     * @param key The key that will be used to compute the MAC.
     */
    void init(byte[] key);

    /**
     * Compute and return the MAC.
     *
     * @return The MAC.
     */
    byte[] finish();

    /**
     * Adds data to the MAC computation.
     *
     * @param data The input to add
     */
    void wipe(byte[] data);

}
