/*
 * Contract for reversible byte transforms that report a header size.
 */
package app.codec2;

public interface Codec {
    byte[] encode(byte[] data);

    int getHeaderSize();

    byte[] decode(byte[] data);
}
