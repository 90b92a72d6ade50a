package app.digest;

/** The SHA-1 digest of script opcode -39. */
public class Digest39 extends Digest {
	public Digest39() {
		super("SHA-1");
	}
}
