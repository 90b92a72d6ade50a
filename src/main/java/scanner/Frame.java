package scanner;

/**
 * Plain holder for one luminance buffer with its size and its row stride (bytes per row, at
 * least width); nothing is checked.
 */
public class Frame {
    public byte[] data = null;
    public int width, height, rowStride;
}
