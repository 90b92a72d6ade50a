package codec;

import app.util.ImageInfo;

/**
 * The image codec of the platform: builds, decodes, encodes, scales and cuts images.
 */
public interface Codec {
    Object derive(int width, int height, int backgroundColor, byte targetFormat) throws Exception;

    Object open(byte[] imageData, ImageInfo outputInfo) throws Exception;

    byte[] encrypt(byte[] argb, int width, int height, byte targetFormat) throws Exception;

    Object wrap(Object bitmap, int width, int height) throws Exception;

    byte[] decrypt(byte[] imageData, int screenWidth, int screenHeight, boolean applyOrientation) throws Exception;

    int[] parseInts(byte[] imageData) throws Exception;

    byte[] hash(byte[] imageData) throws Exception;

    byte[] slice(byte[] imageData, int startX, int startY, int width, int height) throws Exception;

    /**
     * The image formats it writes, one bit per format code; sent to the server with each sync.
     */
    int getParts();
}
