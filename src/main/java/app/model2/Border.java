/*
 * Describes a four-sided border as one byte per side, read only through getters because no setter
 * exists. The shared constants give all four sides the same value through the one-argument
 * constructor, and allEqual tests four side values at once.
 */
package app.model2;

/**
 * Holds top, right, bottom and left values.
 */
public class Border {

    /**
     * The constants rise from 0 to 6 and each uses the same value on every side, so allEqual on
     * any constant's four getters is true.
     */
    public static Border NONE   = new Border((byte)0x0);
    public static Border THIN   = new Border((byte)0x1);
    public static Border MEDIUM = new Border((byte)0x2);
    public static Border THICK  = new Border((byte)0x3);
    public static Border HEAVY  = new Border((byte)0x4);
    public static Border XTHICK = new Border((byte)0x5);
    public static Border MAX    = new Border((byte)0x6);

    protected byte top = 0;
    protected byte right = 0;
    protected byte bottom = 0;
    protected byte left = 0;

    public byte getBottom() {
        return this.bottom;
    }

    public byte getLeft() {
        return this.left;
    }

    public byte getRight() {
        return this.right;
    }

    public byte getTop() {
        return this.top;
    }

    @Override
    public String toString() {
        // For new Border((byte)2) this yields [top=2, right=2, bottom=2, left=2].
        return new StringBuffer().append("[top=")
            .append(top)
            .append(", right=")
            .append(this.right)
            .append(", bottom=")
            .append(this.bottom)
            .append(", left=")
            .append(this.left)
            .append("]").toString();
    }

    public Border(byte top, byte right, byte bottom, byte left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public Border(byte value) {
        this(value,value,value,value);
    }

    public static boolean allEqual(byte first, byte second, byte third, byte fourth) {
        return first == second && second == third && third == fourth;
    }
}
