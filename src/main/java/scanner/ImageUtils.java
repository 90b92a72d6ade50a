/*
 * Converts 8-bit grayscale frames into Android Bitmaps, with one byte per pixel and rows packed at
 * the given width. cropToJpeg takes the axis-aligned bounding box of a quadrilateral, clamps it to
 * the frame and JPEG-encodes just that area. toBitmap converts the whole frame. Both go through
 * toArgbPixels, and both log any exception and return null instead of throwing.
 */
package scanner;

import android.graphics.Bitmap;

import app.log.DebugLog;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
    /**
     * Example: corner x values 10, 50, 48 and 12 in a frame 40 wide give minX 10 and maxX 50,
     * clamped to 40, so the crop is 30 pixels wide starting at column 10.
     */
    public static byte[] cropToJpeg(byte[] image, int width, int height, Quadrilateral region, int quality) {
        try {
            // Get the corresponding region area and store it as an array
            int minX = Math.min(Math.min(Math.min(region.getTopLeft().x, region.getTopRight().x), region.getBottomRight().x), region.getBottomLeft().x);
            int maxX = Math.max(Math.max(Math.max(region.getTopLeft().x, region.getTopRight().x), region.getBottomRight().x), region.getBottomLeft().x);
            int minY = Math.min(Math.min(Math.min(region.getTopLeft().y, region.getTopRight().y), region.getBottomRight().y), region.getBottomLeft().y);
            int maxY = Math.max(Math.max(Math.max(region.getTopLeft().y, region.getTopRight().y), region.getBottomRight().y), region.getBottomLeft().y);

            // Clamp out of bounds values
            minX = Math.max(minX, 0);
            // If the region lies wholly outside the frame, imageW or imageH becomes zero or
            // negative, Bitmap.createBitmap throws, and the catch returns null.
            maxX = Math.min(maxX, width);
            minY = Math.max(minY, 0);
            maxY = Math.min(maxY, height);

            int leftMove = minX, topMove = minY, imageW = maxX - minX, imageH = maxY - minY;
            int[] rgb = ImageUtils.toArgbPixels(image, width, topMove, leftMove, imageW, imageH);

            Bitmap cut = Bitmap.createBitmap(imageW, imageH, Bitmap.Config.ARGB_8888);
            cut.setPixels(rgb, 0, imageW, 0, 0, imageW, imageH);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cut.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bos.flush();
            bos.close();
            byte[] out = bos.toByteArray();
            cut.recycle();

            return out;
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
            return null;
        }
    }

    public static Bitmap toBitmap(byte[] image, int width, int height) {
        try {
            int[] rgb = ImageUtils.toArgbPixels(image, width, 0, 0 , width, height);
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(rgb, 0, width, 0, 0, width, height);

            return bmp;
        }
        catch (Exception ex) {
            DebugLog.logException(ex);
            return null;
        }
    }

    // Converts 8-bit grayscale pixels into opaque ARGB pixels
    private static int[] toArgbPixels(byte[] raw, int rawWidth, int top, int left, int width, int height) {
        int[] pixels = new int[width * height];
        int px, offx, offy, dx;

        // This is the index of the crop's first pixel in the source buffer. Each row then advances
        // by the full source width, not by the crop width.
        offy = top * rawWidth + left;

        for (int y = 0; y < height; y++) {
           offx = offy;
           dx = y * width;

            for (int x = 0; x < width; x++) {
                // Masking with 0xFF stops sign extension, and multiplying by 0x010101 copies the
                // gray level into red, green and blue: gray 0x80 gives 0xFF808080.
                px = 0xFF000000 | ((raw[offx + x] & 0xFF) * 0x010101);

                pixels[dx + x] = px;
            }

            offy += rawWidth;
        }

        return pixels;
    }
}
