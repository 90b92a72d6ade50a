package app.hash;

/** A hash fed in pieces and finished into a caller's buffer; KeyStream derives keys with it. */
public interface HashEngine {
	int getOutputSize();

	void reset();

	void update(byte[] data, int offset, int length);

	/** Writes getOutputSize() bytes at offset and resets. */
	void finish(byte[] out, int offset);
}
