/*
 * Describes an encoder with a type byte, header and data bytes, and an encode method that
 * transforms input bytes.
 */
package app.store;

public interface Codec {

	public byte getType();

	public byte[] getHeader();

	public byte[] getData();

	public byte[] encode(byte[] input);

}
