/*
 * Byte helpers for camera reader images. getImageBytes supplies the decoder's frames, and
 * removeRowPadding turns stride-padded rows into tightly packed w*h bytes.
 */
package app.camera2;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageUtils {

    public static byte[] getImageBytes(Image image) {
        // copies only the Y plane, row padding included
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // Sized height*rowStride, but only buffer.remaining() bytes are copied, so any bytes past
        // the buffer's end stay zero.
        byte[] data = new byte[image.getHeight() * image.getPlanes()[0].getRowStride()];
        buffer.get(data, 0, buffer.remaining());

        return data;
    }

    /**
     * Example: w=4, h=2 and rowStride=6 return 8 bytes taken from indices 0..3 and 6..9.
     */
    public static byte[] removeRowPadding(byte[] pixels, int w, int h, int rowStride) {
        int offset = rowStride - w;
        byte[] stripedPixels = new byte[w * h];

        int offsetIdx = 0;
        for(int i=0; i<h; i++) {
            for(int j=0; j<w; j++) {
                stripedPixels[i*w + j] = pixels[offsetIdx + j];
            }
            offsetIdx += (w + offset);
        }
        return stripedPixels;
    }
}
