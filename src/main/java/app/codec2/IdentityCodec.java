/*
 * Pass-through codec: encode and decode hand back the same array unchanged, with no header bytes.
 */
package app.codec2;

public class IdentityCodec implements Codec {
    public byte[] encode(byte[] data) {
        return data;
    }

    public int getHeaderSize() {
        return 0;
    }

    public byte[] decode(byte[] data) {
        return data;
    }
}
