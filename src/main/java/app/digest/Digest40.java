package app.digest;

/** The SHA-256 digest of script opcode -40. */
public class Digest40 extends Digest {
	public Digest40() {
		super("SHA-256");
	}
}
