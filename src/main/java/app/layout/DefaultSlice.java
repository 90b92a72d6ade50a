/*
 * Stores a slice's mode, kind colour, offsets array and count in final fields and returns each
 * unchanged through the Slice getters.
 */
package app.layout;

import app.model2.Color2;

public class DefaultSlice implements Slice {

	private final byte mode;

	private final Color2 kind;

	/**
	 * The caller's array is kept, not copied, so getOffsets hands out that same array and later
	 * changes to it show through.
	 */
	private final int[] offsets;

	private final int count;

	public DefaultSlice(byte mode, Color2 kind, int[] offsets, int count) {
		this.mode = mode;
		this.kind = kind;
		this.offsets = offsets;
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public int[] getOffsets() {
		return offsets;
	}

	@Override
	public Color2 getKind() {
		return kind;
	}

	@Override
	public byte getMode() {
		return mode;
	}
}
