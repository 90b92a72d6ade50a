package app.digest;

/** The MD5 digest of script opcode -38. */
public class Digest38 extends Digest {
	public Digest38() {
		super("MD5");
	}
}
