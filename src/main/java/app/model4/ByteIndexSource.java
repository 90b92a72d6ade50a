/*
 * Maps an index to a byte shade, and a byte code to a depth and an int range.
 */
package app.model4;

public interface ByteIndexSource {
    byte getShade(int index);

    int getDepth(byte code);

    int[] getRange(byte code);
}
