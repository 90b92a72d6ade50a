package app.crypto;

import app.hash.DefaultHashEngine;
import app.util.DataUtils;

/** Key stream over the default hash engine. */
public class LongSeededStream extends KeyStream {
	public LongSeededStream() {
		super(new DefaultHashEngine());
	}

	/** Derives a stream of pseudorandom bytes from a 64-bit seed. */
	public static byte[] derive(long seed, int length) {
		try {
			// The 64-bit seed becomes an 8-byte key in DataUtils.writeLong order.
			final byte[] keyBytes = new byte[8];
			DataUtils.writeLong(seed, keyBytes, 0);

			final KeyStream klu = new LongSeededStream();
			// Null salt, 1000 rounds. Failures are rethrown unchecked, carrying only e.toString().
			klu.init(keyBytes, null, 1000);
			return klu.generate(length);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
