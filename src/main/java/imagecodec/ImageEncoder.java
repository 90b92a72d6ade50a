/*
 * Turns a packed RGB buffer (three bytes per pixel, rows in order) into one bit per pixel.
 * encodeBitmap concatenates the packed rows as they are. encodePcx writes a fixed header and a
 * zero block raw, then run-length encodes each packed row through RunLengthWriter. Both read the
 * static threshold once per call, so every row of one call uses the same value, and both share
 * packRow to set each bit.
 */
package imagecodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Packs RGB pixels into one bit per pixel, either raw or behind a fixed
 * header with run-length encoding.
 */
public class ImageEncoder {

    /**
     * Brightness threshold used when packing pixels to one bit.
     */
    public static byte threshold = (byte)4;

    public static byte[] encodeBitmap(byte[] px, int width, int height, boolean reversed)
    throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each row takes (width + 7) / 8 bytes, so width 10 gives 2. The buffer is reused because
        // packRow rewrites every byte of it for each row.
        byte[] bwPixels = new byte[ (width + 7) / 8];
        byte threshold = ImageEncoder.threshold;
        // x counts rows here, so the result is height times the row size in bytes.
        for (int x = 0; x < height; x++) {
            packRow(x, px, bwPixels, width, threshold, reversed);
            bos.write(bwPixels);
        }
        bos.flush();
        return bos.toByteArray();
    }

    public static byte[] encodePcx(byte[] px, int width, int height) throws
    IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        RunLengthWriter rl = new RunLengthWriter(bos);

        int scanLineSize = (width + 7) / 8;
        // Width and height are stored minus one, low byte first, and the scanline byte count is
        // stored the same way.
        byte[] pcxHeader = {
                        (byte) 0x0A
                        , (byte) 0x3
                        , (byte) 0x1
                        , (byte) 0x1
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) ( ( width - 1) & 0xFF)
                        , (byte) ( ( (width - 1) >> 8) & 0xFF)
                        , (byte) ( ( (height - 1) & 0xFF))
                        , (byte) ( ( (height - 1) >> 8) & 0xFF)
                        , (byte) 0x60
                        , (byte) 0
                        , (byte) 0x60
                        , (byte) 0
                        , (byte) 0xFF
                        , (byte) 0xFF
                        , (byte) 0xFF
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x1
                        , (byte) (scanLineSize & 0xFF) // scanline width in bytes
                        , (byte) ( (scanLineSize >> 8) & 0xFF)
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0
                        , (byte) 0x0};
        rl.writeRaw(pcxHeader);
        // 0x36 zero bytes follow the header, written raw outside the run-length encoding.
        byte[] empty = new byte[0x36];
        rl.writeRaw(empty);
        byte[] buf = new byte[scanLineSize];
        byte threshold = ImageEncoder.threshold;
        for (int x = 0; x < height; x++) {
            packRow(x, px, buf, width, threshold, false);
            // Each row is encoded by its own call, so a run never spans two rows.
            rl.writeBytes(buf);
        }
        // Must come after the last row, because the array is taken from bos only once it returns.
        rl.finish();
        return bos.toByteArray();
    }

    /**
     * Packs one row of RGB pixels into bits, most significant bit first.
     */
    private static void packRow(int x, byte[] src, byte[] dest, int width,
                                byte threshold, boolean reversed) {
        // x is the row index, so the row starts at byte x * width * 3.
        int offset = x * width * 3;
        int shift = 7;
        int index = 0;
        byte bite = 0;
        byte r, g, b;
        int v;
        for (int pos = offset; pos < width * 3 + offset; ) {
            v = src[pos++];
            // Positive channel bytes stay as they are; zero and negative bytes get their top bit
            // flipped before the cast back to byte.
            r = (byte)(v > 0 ? v : 0x80 ^ v);
            v = src[pos++];
            g = (byte)(v > 0 ? v : 0x80 ^ v);
            v = src[pos++];
            b = (byte)(v > 0 ? v : 0x80 ^ v);
            // The three adjusted channels are averaged as ints. With threshold 4, channels 1, 1, 1
            // average to 1, which is below it, so the bit is 0 unless reversed; 30, 30, 30 gives 1
            // unless reversed.
            v = (r + g + b) / 3;
            if ((byte) Math.abs(v) < threshold) {
                bite |= (reversed ? 1 : 0) << shift;
            } else {
                bite |= ((!reversed) ? 1 : 0) << shift;
            }
            // The first pixel of each byte lands in bit 7. After eight pixels the byte is stored
            // and the next one starts empty.
            if (shift == 0) {
                dest[index++] = bite;
                shift = 7;
                bite = 0;
            } else {
                shift--;
            }
        }
        // store a partly filled last byte
        if (shift != 7) {
            // The remaining low bits stay zero, so width 10 leaves six zero bits in the second
            // byte.
            dest[index] = bite;
        }
    }
}
