/*
 * Holds two int colours and a weight byte, and treats the pair as blended when the weight is
 * positive and the two values differ. When the final blend flag is set, every colour handed out
 * passes through ColorUtils.toArgb, while write emits the raw stored values.
 */
package app.model2;

import app.util.ColorUtils;
import java.io.DataOutput;
import java.io.IOException;

public class ColorPair {
    private final boolean blend;
    private int first, second;
    private byte weight;

    public ColorPair(int first, int second, byte weight, boolean blend) {
        this.setValues(first, second, weight);
        this.blend = blend;
    }

    private int adjust(int v) {
        return blend ? ColorUtils.toArgb(v) : v;
    }

    public int getFirst() {
        return adjust(this.first);
    }

    public int getSecond() {
        return adjust(this.second);
    }

    public byte getWeight() {
        return this.weight;
    }

    // Averages the three low channels of both values
    public int average() {
        // Averages bits 0 to 23 channel by channel with integer division, so channels 255 and 0
        // give 127, and leaves the top byte zero before adjusting.
        if (this.isBlended()) {
            int v = 0;
            for (int i = 0; i < 3; i++) {
                int shift = i * 8;
                v |= (((first >> shift & 255) + (second >> shift & 255)) / 2 & 255) << shift;
            }
            return this.adjust(v);
        }

        return this.getSolid();
    }

    public int getSolid() {
        // Returns first if it is not negative, else second; a blended pair, or one with both
        // values negative, throws.
        if (!this.isBlended()) {
            if (this.first >= 0) {
                return this.adjust(this.first);
            }
            if (this.second >= 0) {
                return this.adjust(this.second);
            }
        }

        throw new IllegalStateException();
    }

    public boolean isBlended() {
        return this.weight > 0 && this.first != this.second;
    }

    public void setValues(int first, int second, byte weight) {
        this.first = first;
        this.second = second;
        this.weight = weight;
        // The fields are assigned before this check, and setFirst and setSecond do not repeat it.
        if (this.first < 0 && this.second < 0) {
            throw new IllegalArgumentException();
        }
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setWeight(byte weight) {
        this.weight = weight;
    }

    /**
     * Writes nine bytes: two four-byte ints, then the weight; the blend flag is not written.
     */
    public void write(DataOutput o) throws IOException {
        o.writeInt(this.first);
        o.writeInt(this.second);
        o.writeByte(this.weight);
    }
}
