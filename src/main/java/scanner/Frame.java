package scanner;

/**
 * Plain holder for one image buffer with its size and rotation; nothing is checked.
 */
public class Frame {
    public byte[] data = null;
    public int width, height, rotation;
}
