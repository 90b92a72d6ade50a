/*
 * A read-only view of a count, an offsets array, a kind colour and a mode byte.
 */
package app.layout;

import app.model2.Color2;

public interface Slice {

	public int getCount();

	public int[] getOffsets();

	public Color2 getKind();

	public byte getMode();
}
