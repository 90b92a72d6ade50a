/*
 * Holds the given byte array by reference and returns that same array from getData.
 */
package app.util;

public class DataHolder {
	public DataHolder(byte[] data) {
		this.data = data;
	}
	private byte[] data;
	public byte[] getData() {
		return this.data;
	}
}
