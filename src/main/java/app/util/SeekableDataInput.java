/*
 * Wraps a seekable byte-array stream so that typed reads and position changes act on the same
 * underlying stream.
 */
package app.util;

import java.io.DataInputStream;

/**
 * Provides seekable data input. Position can be read and set.
 */
public class SeekableDataInput extends DataInputStream {
    private final SeekableByteArrayInput source;


    public SeekableDataInput(SeekableByteArrayInput source) {
        super(source);
        this.source = source;
    }


    /**
     * The child starts at the current position over the same byte array and reads at most len
     * bytes.
     */
    public SeekableDataInput subStream(int len) {
        return new SeekableDataInput(source.subStream(len));
    }

    public int getPosition() {
        return source.getPosition();
    }

    public void setPosition(int n) {
        source.setPosition(n);
    }
}
