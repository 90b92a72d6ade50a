/*
 * initFromString forwards the seed's UTF-8 bytes, an empty salt and rounds to init.
 */
package app.crypto;

import app.util.StringUtil;

public abstract class KeyStreamBase {
	public abstract void init(byte[] seed, byte[] salt, int rounds);

	public final void initFromString(String seed, int rounds) {
		init(StringUtil.getUtf8Bytes(seed), new byte[0], rounds);
	}
}
