/*
 * Converts images between encoded PNG or JPEG bytes, Android Bitmap objects and packed
 * three-byte-per-pixel RGB arrays, and scales or pads them to requested sizes. Decoding goes
 * through BitmapUtils.decodeWithConfig or BitmapCodec.decodeArgb8888, and encoding through
 * BitmapCodec.toPngBytes and toJpegBytes, chosen by format code 0 for PNG and 2 for JPEG.
 * Intermediate bitmaps are recycled once their pixels have been encoded or copied, while methods
 * that return a Bitmap leave it to the caller.
 */
package app.core;

import android.content.Context;

import app.bitmap2.BitmapCodec;
import app.bitmap2.BitmapUtils;
import app.bitmap2.DecodeResult;
import app.customization.CustomizationManager;
import app.util.ImageInfo;
import app.util.ImageInfoParser;
import codec.Codec;

public class ImageConverter implements Codec {

    private Context context;

    public ImageConverter(Context context) {
        this.context = context;
    }

    /**
     * PNG (format code 0) and JPEG (format code 2).
     */
    @Override
    public int getSupportedFormats() {
        // Bit n set means format code n is supported, so the mask is binary 101, value 5.
        return (1 << 0) | (1 << 2);
    }

    @Override
    public Object createBackgroundImage(final int width, final int height, final int backgroundColor, final byte targetFormat) throws Exception {
        android.graphics.Bitmap backgroundBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(backgroundBitmap);

        // draw the background-color with correct alpha and color:

        if (backgroundColor < 0) {
            // negative color values give a completely transparent background
            canvas.drawColor(0x00000000);
        } else {
            // we have to cut out the alpha channel, for proper color computation:
            final int red = android.graphics.Color.red(backgroundColor);
            final int green = android.graphics.Color.green(backgroundColor);
            final int blue = android.graphics.Color.blue(backgroundColor);
            // Color.rgb sets alpha to 255, so e.g. 0x40336699 is drawn as the opaque 0xFF336699.
            int mergedValue = android.graphics.Color.rgb(red, green, blue);
            canvas.drawColor(mergedValue);
        }
        // -1: return the bitmap itself instead of encoded bytes
        if (targetFormat == -1) {
            // The caller receives this bitmap unrecycled and owns it from here.
            return backgroundBitmap;
        }
        byte[] result = null;
        if (targetFormat == 0) {
            result = BitmapCodec.toPngBytes(backgroundBitmap);
        } else if (targetFormat == 2) {
            result = BitmapCodec.toJpegBytes(backgroundBitmap);
        } else {
            // Unsupported codes recycle the bitmap before throwing so its pixel memory is
            // released.
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            throw new Exception("Target image format is not supported. Can only convert to PNG or JPG.");
        }
        // Only the encoded bytes are kept, so the bitmap is recycled before returning.
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        return result;
    }

    @Override
    public Object decodeImage(final byte[] imageData, final app.util.ImageInfo outputInfo) throws Exception {
        android.graphics.Bitmap resultBitmap = null;

        // The quality byte selects the configuration passed to decodeWithConfig: 0 and 1 pass
        // through, while any other value, including the -128 used for a null outputInfo, selects
        // configuration 2.
        byte decodeType = outputInfo != null ? outputInfo.getQuality() : -128;
        app.bitmap2.DecodeResult decodeResult = null;
        switch (decodeType) {
            case 0:
                decodeResult = app.bitmap2.BitmapUtils.decodeWithConfig(imageData, 0);
                break;
            case 1:
                decodeResult = app.bitmap2.BitmapUtils.decodeWithConfig(imageData, 1);
                break;
            default:
                decodeResult = app.bitmap2.BitmapUtils.decodeWithConfig(imageData, 2);
        }

        // any decoding failure other than empty or corrupt data yields no image
        switch (decodeResult.getStatus()) {
            // Status 0 means success and continues to size handling; 4 and 5 become exceptions.
            case 0:
                break;
            case 4: {
                throw new Exception("Imagedata is empty");
            }
            case 5: {
                throw new Exception("Imagedata is corrupt");
            }
            default:
                return null;
        }

        // no matter what context, first get the Bitmap object:
        resultBitmap = decodeResult.getBitmap();

        // handle general cases:
        if (outputInfo != null && outputInfo.getWidth() == 0 && outputInfo.getHeight() == 0) {
            // no target size requested, so return the decoded bitmap as is
            return resultBitmap;
        } else if (outputInfo == CustomizationManager.UNLIMITED_SIZE) {
            // unlimited size: the bitmap is returned without scaling
            return resultBitmap;
        } else if (resultBitmap == null) {
            // Reached when decoding reported success but produced no bitmap. The UNLIMITED_SIZE
            // test above compares by reference, so only that exact shared instance skips scaling.
            return null;
        }

        // now we must apply scaling:
        final ImageInfo incomingInfo = new ImageInfo(resultBitmap.getWidth(), resultBitmap.getHeight(), imageData.length);
        // Scaling only happens when isLargerThan reports the decoded size exceeds the request;
        // otherwise the else branch pads the unscaled bitmap.
        if (outputInfo != null && incomingInfo.isLargerThan(outputInfo)) {
            final int desiredScreenWidth = outputInfo.getWidth();
            final int desiredScreenHeight = outputInfo.getHeight();
            int scaledWidth = desiredScreenWidth;
            int scaledHeight = desiredScreenHeight;
            // do the scaling:
            android.graphics.Bitmap scaledBitmap = null;
            float scaleFactor = 1.0f;
            // A square source is stretched to exactly the desired width and height, so a
            // non-square target changes its aspect ratio.
            if (incomingInfo.getWidth() == incomingInfo.getHeight()) {
                // we simply use the desired size in this case - so there is nothing new to compute / to do?
            } else if (resultBitmap.getWidth() > resultBitmap.getHeight()) {
                // this is a wide image, so resize to the desired width:
                scaledWidth = desiredScreenWidth;
                // Example: 2000x1000 into 800x600 gives factor 800/2000 = 0.4 and height
                // (int)(1000*0.4) = 400, so 800x400.
                scaleFactor = scaledWidth / ((float) resultBitmap.getWidth());
                scaledHeight = (int) (resultBitmap.getHeight() * scaleFactor);
            } else {
                // this is a high image, so resize to the desired height:
                scaledHeight = desiredScreenHeight;
                // Example: 1000x2000 into 800x600 gives factor 600/2000 = 0.3 and width
                // (int)(1000*0.3) = 300, so 300x600.
                scaleFactor = scaledHeight / ((float) resultBitmap.getHeight());
                scaledWidth = (int) (resultBitmap.getWidth() * scaleFactor);
            }
            // scale using bilinear filtering:
            scaledBitmap = android.graphics.Bitmap.createScaledBitmap(resultBitmap, scaledWidth, scaledHeight, true);
            // The unscaled source is recycled once the scaled copy exists; only the scaled bitmap
            // is used after this.
            resultBitmap.recycle();
            resultBitmap = scaledBitmap;

            // expandToSize receives the requested size together with the scaled bitmap, which may
            // be smaller than that size in one dimension.
            return app.bitmap2.BitmapUtils.expandToSize(outputInfo, resultBitmap);
        } else {
            if (outputInfo != null) {
                // image does not need scaling, but may need to be expanded
                return app.bitmap2.BitmapUtils.expandToSize(outputInfo, decodeResult.getBitmap());
            }
            // A null outputInfo that was not matched as UNLIMITED_SIZE yields no image.
            return null;
        }
    }

    @Override
    public byte[] encodeRgbImage(final byte[] argb, final int width, final int height, final byte targetFormat) throws Exception {
        byte[] result = null;

        // first convert the image to Bitmap object:
        final int length = width * height;
        // The argb array is read as three bytes per pixel, R then G then B, with no alpha byte, so
        // it must hold at least width*height*3 bytes.
        int[] intPixels = new int[length];
        int offset = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final byte r = argb[offset++];
                final byte g = argb[offset++];
                final byte b = argb[offset++];
                // Alpha is forced to 0xff. After the three reads offset is a multiple of 3, so
                // offset/3 - 1 is this pixel's row-major index: the first pixel leaves offset at 3
                // and index 0, the fifth leaves 15 and index 4.
                int rgb = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
                // set the entry for this row/col:
                intPixels[offset / 3 - 1] = rgb;
            }
        }

        // finally, generate the appropriate Bitmap yet:
        android.graphics.Bitmap conversionBitmap = android.graphics.Bitmap.createBitmap(intPixels, width, height, android.graphics.Bitmap.Config.ARGB_8888);
        // Creation failure is reported as an exception rather than returning null bytes.
        if (conversionBitmap == null) {
            throw new Exception("Error in renderImageToBinary() on creation of platform-specific Bitmap object.");
        }
        // Only codes 0 and 2 are encoded; any other code recycles the bitmap and throws with the
        // code in the message.
        if (targetFormat == 0) {
            result = BitmapCodec.toPngBytes(conversionBitmap);
        } else if (targetFormat == 2) {
            result = BitmapCodec.toJpegBytes(conversionBitmap);
        } else {
            conversionBitmap.recycle();
            conversionBitmap = null;
            throw new Exception("Target image format: (" + targetFormat + ") is not supported. Can only convert to PNG or JPG.");
        }

        conversionBitmap.recycle();

        return result;
    }

    @Override
    public Object scaleBitmap(final Object bitmap, final int width, final int height) throws Exception {
        // Anything that is not an android.graphics.Bitmap, including null, yields null instead of
        // an exception.
        if (bitmap == null || !(bitmap instanceof android.graphics.Bitmap)) {
            return null;
        }
        // scale bitmap to the requested size
        return BitmapCodec.scaleTo((android.graphics.Bitmap) bitmap, width, height);
    }

    @Override
    public byte[] fitImageToScreen(final byte[] imageData, final int screenWidth, final int screenHeight, final boolean applyOrientation) throws Exception {
        // The input's own format, as ImageInfoParser reports it, is also the output format, so PNG
        // stays PNG and JPEG stays JPEG.
        byte resultFormat = ImageInfoParser.getImageType(imageData);
        // formats -1 and 1 are returned unchanged
        if (resultFormat == -1 || resultFormat == 1) {
            return imageData;
        }
        // Decoding always uses configuration 2; if it yields no bitmap the original bytes are
        // returned.
        final DecodeResult decode = BitmapUtils.decodeWithConfig(imageData, 2);
        android.graphics.Bitmap sourceBitmap = decode.getBitmap();
        if (sourceBitmap == null) {
            return imageData;
        }
        double targetWidth = screenWidth;
        double targetHeight = screenHeight;
        double originalWidth = sourceBitmap.getWidth();
        double originalHeight = sourceBitmap.getHeight();
        // Scaling needs applyOrientation and a size that differs from the target; without it, a
        // larger image is cropped to the top-left target area by the copy loop below and a smaller
        // one is padded.
        if (applyOrientation && (originalWidth != targetWidth || originalHeight != targetHeight)) {
            double scaledWidth = 0;
            double scaledHeight = 0;
            // The fit keeps ratio = width/height and picks the largest size inside the target.
            // Example: 1000x500 into 800x600 has ratio 2; full height 600 would need width 1200,
            // above 800, so width becomes 800 and height 800/2 = 400.
            double ratio = originalWidth / originalHeight; // calculate ratio

            // fit the image into the target size, keeping its aspect ratio
            scaledHeight = targetWidth / ratio;
            if (scaledHeight != targetHeight) {
                scaledWidth = ratio * targetHeight;
                if (scaledWidth > targetWidth) {
                    scaledWidth = targetWidth;
                    scaledHeight = scaledWidth / ratio;
                } else {
                    scaledHeight = targetHeight;
                }
            } else {
                // When targetWidth/ratio already equals targetHeight the aspect ratios match, so
                // the full target size is used.
                scaledWidth = targetWidth;
            }

            // resize.
            android.graphics.Bitmap scaledBitmap = BitmapCodec.scaleTo(sourceBitmap, (int) scaledWidth, (int) scaledHeight);
            // The copy bounds use the scaled bitmap's real size, which can differ from the
            // computed doubles after the int truncation.
            originalWidth = scaledBitmap.getWidth();
            originalHeight = scaledBitmap.getHeight();
            sourceBitmap.recycle();
            sourceBitmap = scaledBitmap;
        }
        targetWidth = screenWidth;
        targetHeight = screenHeight;

        // The output always has exactly the screen size, whatever the source size.
        android.graphics.Bitmap bmref = android.graphics.Bitmap.createBitmap((int) targetWidth, (int) targetHeight, android.graphics.Bitmap.Config.ARGB_8888);

        // copy the image into the top-left corner and fill the rest with white
        double inputW = originalWidth;
        double inputH = originalHeight;

        // Rows and columns beyond the source bounds are filled with white; in the example above,
        // rows 400 to 599 become white.
        for (int y = 0; y < targetHeight; ++y) {
            if (y < inputH) {
                for (int x = 0; x < targetWidth; ++x) {
                    if (x < inputW) {
                        int color = sourceBitmap.getPixel(x, y);
                        bmref.setPixel(x, y, color);
                    } else {
                        bmref.setPixel(x, y, android.graphics.Color.WHITE);
                    }
                }
            } else {
                for (int x = 0; x < targetWidth; ++x) {
                    bmref.setPixel(x, y, android.graphics.Color.WHITE);
                }
            }
        }

        byte[] resultImage = null;
        // Encoding uses the format detected from the input bytes at the start.
        if (resultFormat == 2) {
            resultImage = BitmapCodec.toJpegBytes(bmref);
        } else if (resultFormat == 0) {
            resultImage = BitmapCodec.toPngBytes(bmref);
        } else {
            bmref.recycle();
            bmref = null;
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }

            throw new Exception("Target image format is not supported. Can only convert to PNG or JPG.");
        }

        bmref.recycle();
        bmref = null;
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        // A null or empty encoding falls back to the original bytes.
        if (resultImage == null || resultImage.length <= 0) {
            resultImage = imageData;
        }
        return resultImage;
    }

    @Override
    public int[] getImageSize(final byte[] imageData) throws Exception {
        // Stays null when imageData is null.
        int[] results = null;
        android.graphics.Bitmap.Config decodeMode = android.graphics.Bitmap.Config.ARGB_8888;
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inPreferredConfig = decodeMode;
        options.inSampleSize = 1;
        // only the image bounds are read, no pixel data is decoded
        options.inJustDecodeBounds = true;
        if (imageData != null) {
            // With inJustDecodeBounds no bitmap is returned; only outWidth and outHeight are
            // filled, which BitmapFactory sets to -1 when the data cannot be decoded, so index 0
            // holds the width and index 1 the height.
            android.graphics.BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            results = new int[2];
            results[0] = options.outWidth;
            results[1] = options.outHeight;
        }
        return results;
    }

    @Override
    public byte[] decodeToRgb(final byte[] imageData) throws Exception {
        // BitmapCodec.decodeArgb8888 supplies the bitmap whose pixels are read one by one below.
        android.graphics.Bitmap sourceBitmap = BitmapCodec.decodeArgb8888(imageData, 1);
        final int width = sourceBitmap.getWidth();
        final int height = sourceBitmap.getHeight();
        // Example: a 4x2 image yields 24 bytes, row by row, three per pixel.
        final int length = width * height * 3; // x3 for RGB
        byte[] rgbPixel = new byte[length];
        int color;
        int position = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // getPixel returns ARGB; the byte casts below keep only the low 8 bits of each
                // shift, so alpha is dropped and >>> versus >> makes no difference to the stored
                // bytes.
                color = sourceBitmap.getPixel(x, y);

                // each pixel is written as R, G, B bytes using unsigned shifts
                rgbPixel[position++] = ((byte) (color >>> 16));
                rgbPixel[position++] = ((byte) (color >>> 8));
                rgbPixel[position++] = ((byte) (color));
            }
        }
        sourceBitmap.recycle();

        return rgbPixel;
    }

    @Override
    public byte[] scaleRgbImage(byte[] imageData, int startX, int startY, int width, int height) throws Exception {
        // the packed RGB input of size startX x startY is scaled to width x height
        int x, y;

        int position = 0;
        // imageData must hold at least startX*startY*3 bytes; pixel (x, y) goes to index y*startX
        // + x with alpha set to 0xff.
        int length = startX * startY;
        int[] pixels = new int[length];
        for (y = 0; y < startY; y++) {
            for (x = 0; x < startX; x++) {
                byte r = imageData[position++];
                byte g = imageData[position++];
                byte b = imageData[position++];
                pixels[y * startX + x] = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
            }
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(startX, startY, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, startX, 0, 0, startX, startY);
        // The scaled bitmap's actual dimensions, not the width and height arguments, size the
        // output array below.
        android.graphics.Bitmap newBitmap = BitmapCodec.scaleTo(bitmap, width, height);
        bitmap.recycle();
        bitmap = null;
        byte[] rgbPixel = new byte[newBitmap.getWidth() * newBitmap.getHeight() * 3];
        int pos = 0;
        for (y = 0; y < newBitmap.getHeight(); y++) {
            for (x = 0; x < newBitmap.getWidth(); x++) {
                int color2 = newBitmap.getPixel(x, y);
                // Masking after each signed shift strips alpha and sign bits, leaving 0 to 255 per
                // channel.
                int r = (color2 >> 16) & 0xff;
                int g = (color2 >> 8) & 0xff;
                int b = color2 & 0xff;
                rgbPixel[pos++] = (byte) r;
                rgbPixel[pos++] = (byte) g;
                rgbPixel[pos++] = (byte) b;
            }
        }
        newBitmap.recycle();


        return rgbPixel;
    }

}
