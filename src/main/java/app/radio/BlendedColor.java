/*
 * Holds two separate colors that are meant to look like one, answering average and solid-color
 * queries from them instead of from the values passed to the ColorPair constructor.
 */
package app.radio;

import app.model2.ColorPair;

/**
 * Special case of ColorPair where two distinct colors are blended to look like one.
 */
public class BlendedColor extends ColorPair {

    private final int colorA;

    private final int colorB;

    public BlendedColor(int a, int b, byte alpha) {
        super(1, 1, alpha, true);
        colorA = a;
        colorB = b;
    }

    @Override
    public int getFirst() {
        return colorA;
    }

    @Override
    public int getSecond() {
        return colorB;
    }

    @Override
    public int average() {
        if (isBlended()) {
            int result = 0;
            for (int i = 0; i < 3; i++) {
                // Averages one byte at a time over bits 0 to 23 with integer division, so the top
                // byte of the result is always 0. Example: 0x00FF0000 and 0x00000000 give (0xFF +
                // 0) / 2 = 0x7F in that byte, so 0x007F0000.
                result |= ((((colorA >> (8 * i)) & 0xFF) + ((colorB >> (8 * i)) & 0xFF)) / 2 & 0xFF) << (8 * i);
            }
            return result;
        } else {
            return getSolid();
        }
    }

    @Override
    public int getSolid() {
        // When not blended, the first color is returned if it is zero or positive, otherwise the
        // second. Both negative, or a blended pair, throws IllegalStateException, which average()
        // passes on in its non-blended branch.
        if (!isBlended() && colorA >= 0) return colorA;
        else if (!isBlended() && colorB >= 0) return colorB;
        else throw new IllegalStateException();
    }

}
