package app.hash;

import java.io.ByteArrayOutputStream;

/**
 * Salted, iterated hash over a base engine: the first round hashes salt then input, every further
 * round hashes the previous result. A null salt counts as empty, and fewer than one round as one.
 */
public class IteratedHashEngine implements HashEngine {
	private final HashEngine base;
	private final int iterations;
	private final byte[] salt;
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	public IteratedHashEngine(HashEngine base, int iterations, byte[] salt) {
		this.base = base;
		this.iterations = iterations;
		this.salt = salt == null ? new byte[0] : salt;
	}

	public int getOutputSize() {
		return base.getOutputSize();
	}

	public void reset() {
		input.reset();
	}

	public void update(byte[] data, int offset, int length) {
		input.write(data, offset, length);
	}

	public void finish(byte[] out, int offset) {
		byte[] h = new byte[base.getOutputSize()];
		base.reset();
		base.update(salt, 0, salt.length);
		byte[] in = input.toByteArray();
		base.update(in, 0, in.length);
		base.finish(h, 0);
		for (int i = 1; i < iterations; i++) {
			base.reset();
			base.update(h, 0, h.length);
			base.finish(h, 0);
		}
		System.arraycopy(h, 0, out, offset, h.length);
		reset();
	}
}
