package app.crypto;

import app.hash.HashEngine;
import app.hash.IteratedHashEngine;

/** Derives a key stream by repeatedly hashing the seed with an iterated, salted hash engine. */
public class KeyStream extends KeyStreamBase {
	protected byte[] seed;
	protected byte[] salt;
	protected int iterations;

	private HashEngine engine = null;
	private final HashEngine baseEngine;
	private int outputLength;

	public KeyStream(HashEngine baseEngine) {
		this.baseEngine = baseEngine;
	}

	@Override
	public void init(byte[] seed, byte[] salt, int rounds) {
		this.seed = seed;
		this.salt = salt;
		iterations = rounds;
		engine = new IteratedHashEngine(baseEngine, iterations, salt);
		outputLength = engine.getOutputSize();
	}

	/** Generates pseudo-random key stream of specified length. */
	public byte[] generate(int length) {
		// tempBuffer holds one hash block of outputLength bytes; outputBuffer collects the
		// requested length.
		final byte[] tempBuffer = new byte[outputLength];
		final byte[] outputBuffer = new byte[length];

		int bufferPos = 0;

		// Needs a prior init call, since engine is null until then. Each call restarts from the
		// seed rather than continuing an earlier stream.
		engine.reset();
		while (true) {
			engine.update(seed, 0, seed.length);
			engine.finish(tempBuffer, 0);

			int processSize = outputLength;
			// The last block is cut short: with a 20-byte hash and length 50, blocks give 20, 20
			// and 10 bytes. Length 0 still hashes once and returns an empty array.
			if (length < processSize)
				processSize = length;

			System.arraycopy(tempBuffer, 0, outputBuffer, bufferPos, processSize);
			bufferPos += processSize;
			length -= processSize;
			if (length <= 0)
				break;

			// next block hashes the previous block followed by the seed
			engine.reset();
			engine.update(tempBuffer, 0, outputLength);
		}
		return outputBuffer;
	}
}
