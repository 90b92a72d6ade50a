package codec;

import app.util.ImageInfo;

/**
 * The image codec of the platform: builds, decodes, encodes, scales and cuts images.
 */
public interface Codec {
    Object createBackgroundImage(int width, int height, int backgroundColor, byte targetFormat) throws Exception;

    Object decodeImage(byte[] imageData, ImageInfo outputInfo) throws Exception;

    byte[] encodeRgbImage(byte[] argb, int width, int height, byte targetFormat) throws Exception;

    Object scaleBitmap(Object bitmap, int width, int height) throws Exception;

    byte[] fitImageToScreen(byte[] imageData, int screenWidth, int screenHeight, boolean applyOrientation) throws Exception;

    int[] getImageSize(byte[] imageData) throws Exception;

    byte[] decodeToRgb(byte[] imageData) throws Exception;

    byte[] scaleRgbImage(byte[] imageData, int startX, int startY, int width, int height) throws Exception;

    /**
     * The image formats it writes, one bit per format code; sent to the server with each sync.
     */
    int getSupportedFormats();
}
