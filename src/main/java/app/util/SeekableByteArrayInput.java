package app.util;

import java.io.ByteArrayInputStream;

/**
 * Extends ByteArrayInput with access to position. Idea of this stream is to be always based off one
 * existing array. Sub-streams are created from the current position with a given length.
 *
 */
public class SeekableByteArrayInput extends ByteArrayInputStream {
    public SeekableByteArrayInput(byte[] bytes) {
        super(bytes);
    }

    public SeekableByteArrayInput(byte[] bytes, int pos, int len) {
        super(bytes, pos, len);
    }

    public SeekableByteArrayInput subStream(int len) {
        // Positions stay absolute indices into buf, and ByteArrayInputStream caps the end at
        // buf.length.
        return new SeekableByteArrayInput(buf, pos, len);
    }

    public int getPosition() {
        return pos;
    }

    public void setPosition(int n) {
        pos = n;
    }
}
