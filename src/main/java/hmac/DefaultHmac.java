package hmac;

import digest.DefaultDigest;

/**
 * A default Message Authentication Code (MAC) implementation.
 *
 * @see DefaultDigest
 * @see HmacCore
 */
public class DefaultHmac extends HmacCore {

    /**
     * Uses a DefaultDigest, with the default output of half its length.
     */
    public DefaultHmac() {
        super(new DefaultDigest());
    }

}
