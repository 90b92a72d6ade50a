package digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256, over java.security.
 */
public class DefaultDigest implements Digest {
    private final MessageDigest md;

    public DefaultDigest() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getDigestLength() {
        return md.getDigestLength();
    }

    @Override
    public void reset() {
        md.reset();
    }

    @Override
    public void update(byte b) {
        md.update(b);
    }

    @Override
    public void update(byte[] data) {
        if (data != null) md.update(data);
    }

    @Override
    public byte[] doFinal() {
        return md.digest();
    }

    @Override
    public void wipe(byte[] buf) {
        byte[] d = md.digest();
        System.arraycopy(d, 0, buf, 0, Math.min(d.length, buf.length));
    }
}
