package app.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 (20 bytes), the block size KeyStream's comments count with. */
public class DefaultHashEngine implements HashEngine {
	private final MessageDigest md;

	public DefaultHashEngine() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getOutputSize() {
		return md.getDigestLength();
	}

	public void reset() {
		md.reset();
	}

	public void update(byte[] data, int offset, int length) {
		md.update(data, offset, length);
	}

	public void finish(byte[] out, int offset) {
		byte[] h = md.digest();
		System.arraycopy(h, 0, out, offset, h.length);
	}
}
