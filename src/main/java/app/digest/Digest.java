package app.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest the script opcodes -38 to -40 feed and read: reset, update, then digest.
 */
public abstract class Digest {
	private final MessageDigest md;

	protected Digest(String algorithm) {
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(algorithm, e);
		}
	}

	public void reset() {
		md.reset();
	}

	public void update(byte[] data) {
		md.update(data);
	}

	/** Returns the hash of everything updated since the last reset, and resets. */
	public byte[] digest() {
		return md.digest();
	}
}
