/*
 * Compares, pads, measures and decodes bitmaps behind size limits. The three decode methods run
 * the same gate in order: empty bytes, unparseable header, too large an area, too many bytes. Only
 * after that do they decode through BitmapCodec, and they wrap either the bitmap or a numeric
 * status in DecodeResult. An OutOfMemoryError during this work becomes status 6. isSameBitmap uses
 * the platform comparison on newer systems and otherwise compares tiles through pixelsEqual.
 */
package app.bitmap2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import app.ui.helpers.Size2;
import app.util.DataUtils;
import app.util.ImageInfo;
import app.util.ImageInfoParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BitmapUtils {
    /**
     * This shared mutable list is not synchronized, so threads that share it must lock around it.
     */
    public static final List<RecyclableBitmap> liveBitmaps = new ArrayList<>();

    /**
     * Neither argument may be null. Above API level 11, sameAs compares size, config and pixels in
     * one call.
     */
    public static boolean isSameBitmap(Bitmap one, Bitmap other) {
        if (Build.VERSION.SDK_INT > 11) {
            return one.sameAs(other);
        }

        Bitmap oneSection = null;
        Bitmap twoSection = null;

        try
        {
            if (one.getWidth() != other.getWidth() || one.getHeight() != other.getHeight())
            {
                return false;
            }
            // The square root of 10 truncates to 3, which gives a 3 by 3 grid. For a 100x50 bitmap
            // the tiles are 33x16, the last column is 34 wide and the last row is 18 high.
            int tilesPerSide = (int) Math.sqrt(10);
            int tileHeight = one.getHeight() / tilesPerSide;
            int tileWidth = one.getWidth() / tilesPerSide;
            int currentY = 0;
            for (int i = 0; i < tilesPerSide; i++)
            {
                int currentX = 0;
                for (int x = 0; x < tilesPerSide; x++)
                {
                    // Bitmaps of different sizes are reported as different above. When a tile side
                    // is 0, which occurs for a dimension under 3, createBitmap throws and the catch
                    // reports the bitmaps as different. The last tile takes the leftover edge.
                    int sectionWidth = (x == tilesPerSide - 1) ? one.getWidth() - currentX : tileWidth;
                    int sectionHeight = (i == tilesPerSide - 1) ? one.getHeight() - currentY : tileHeight;
                    // Each pair of tiles is recycled before the next pair is cut, which bounds
                    // memory, and the first mismatch ends the scan.
                    oneSection = Bitmap.createBitmap(one, currentX, currentY, sectionWidth, sectionHeight);
                    twoSection = Bitmap.createBitmap(other, currentX, currentY, sectionWidth, sectionHeight);
                    if (pixelsEqual(oneSection, twoSection) == false)
                    {
                        recycleBoth(oneSection, twoSection);
                        return false;
                    }
                    recycleBoth(oneSection, twoSection);

                    currentX += tileWidth;
                }
                currentY += tileHeight;
            }
        } catch (Exception e) {
            // Any failure while cutting tiles counts as a difference rather than propagating.
            return false;
        }

        return true;
    }

    private static void recycleBoth(Bitmap oneSection, Bitmap twoSection)
    {
        oneSection.recycle();
        twoSection.recycle();
    }

    /**
     * Pixels are read as packed ARGB ints into two arrays of width times height entries, so a
     * 1000x1000 tile costs about 8 MB.
     */
    private static boolean pixelsEqual(Bitmap a, Bitmap b) {
        if (a.getConfig() != b.getConfig())
        {
            return false;
        }
        if (a.getWidth() != b.getWidth())
        {
            return false;
        }
        if (a.getHeight() != b.getHeight())
        {
            return false;
        }

        final int width = a.getWidth();
        final int height = a.getHeight();

        final int[] aPixels = new int[width * height];
        final int[] bPixels = new int[aPixels.length];

        a.getPixels(aPixels, 0, width, 0, 0, width, height);
        b.getPixels(bPixels, 0, width, 0, 0, width, height);

        // ALPHA_8 pixels are compared on the alpha byte alone; other configs must match every
        // packed value.
        if (a.getConfig() == Bitmap.Config.ALPHA_8) {
            // handle alpha conversion
            for (int index = 0; index < aPixels.length; index++)
                if ((aPixels[index] & 0xff000000) != (bPixels[index] & 0xff000000))
                    return false;
        }
        else if( ! Arrays.equals(aPixels, bPixels)) {
            return false;
        }
        // do NOT recycle either bitmap

        return true;
    }

    /**
     * Returns the input untouched only when it already covers both sides. Otherwise the input is
     * recycled after being drawn centred on a transparent canvas.
     */
    public static Bitmap expandToSize(ImageInfo imageInfo , Bitmap bitmap) {
        if (bitmap.getWidth() >= imageInfo.getWidth() && bitmap.getHeight() >= imageInfo.getHeight()) {
            return bitmap;
        }

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types

        Bitmap newBitmap = Bitmap.createBitmap(imageInfo.getWidth(), imageInfo.getHeight(), conf); // this creates a MUTABLE bitmap
        newBitmap.eraseColor(Color.TRANSPARENT);
        Canvas comboImage = new Canvas(newBitmap);

        // A 150x100 bitmap on 200x100 lands at 25,0. A side larger than the target gives a
        // negative offset: 140x80 on 100x100 is drawn at -20,10, which crops 20 pixels from each
        // side.
        Float offsetX = (imageInfo.getWidth() - bitmap.getWidth()) / 2f;
        Float offsetY = (imageInfo.getHeight() - bitmap.getHeight()) / 2f;
        comboImage.drawBitmap(bitmap, offsetX, offsetY, null);

        bitmap.recycle();

        return newBitmap;
    }

    /**
     * preferredConfig 1 selects ARGB_4444, 2 selects ARGB_8888 and any other value RGB_565, always
     * at full size.
     */
    public static final DecodeResult decodeWithConfig(byte[] imageContent, int preferredConfig) {
        if (DataUtils.isEmptyBytes(imageContent)) {
            return new DecodeResult(null, 4);
        }

        try {
            ImageInfo imageInfo = ImageInfoParser.getImageInfo(imageContent);
            if (imageInfo == null) {
                return new DecodeResult(null, 3);
            }

            // The area check precedes the length check, so content failing both reports status 2.
            // Errors other than OutOfMemoryError reach the caller.
            if (imageInfo.getArea() >= 16058880) {
                return new DecodeResult(null, 2);
            }

            if (imageContent.length >= 5242880) {
                return new DecodeResult(null, 1);
            }

            Bitmap bitmap;

            switch (preferredConfig) {
                case 1:
                    bitmap = BitmapCodec.decodeArgb4444(imageContent, 1);
                    break;
                case 2:
                    bitmap = BitmapCodec.decodeArgb8888(imageContent, 1);
                    break;
                default:
                    bitmap = BitmapCodec.decodeRgb565(imageContent, 1);
                    break;
            }

            if (bitmap != null) {
                return new DecodeResult(bitmap, 0);
            }

            return new DecodeResult(null, 5);
        } catch (OutOfMemoryError e) {
            return new DecodeResult(null, 6);
        }
    }

    /**
     * Always decodes as RGB_565 and fits within target without enlarging. A target side of 0
     * throws an uncaught ArithmeticException.
     */
    public static final DecodeResult decodeToTarget(byte[] imageContent, Size2 target) {
        if (DataUtils.isEmptyBytes(imageContent)) {
            return new DecodeResult(null, 4);
        }

        try
        {
            ImageInfo imageInfo = ImageInfoParser.getImageInfo(imageContent);
            if (imageInfo == null) {
                return new DecodeResult(null, 3);
            }

            if (imageInfo.getArea() >= 16058880) {
                return new DecodeResult(null, 2);
            }

            if (imageContent.length >= 5242880) {
                return new DecodeResult(null, 1);
            }

            Bitmap bitmap;

            // The larger integer ratio wins, and an image smaller than the target gives 0 and
            // decodes at full size. For 3000x2000 into 1000x1000 the ratios are 3 and 2, and the
            // decoder rounds 3 down to 2, yielding 1500x1000.
            int widthScaleFactor = imageInfo.getWidth() / target.getWidth();
            int heightScaleFactor = imageInfo.getHeight() / target.getHeight();
            int scaleFactor = (widthScaleFactor > heightScaleFactor) ? widthScaleFactor : heightScaleFactor;

            if (scaleFactor > 1) {
                bitmap = BitmapCodec.decodeRgb565(imageContent, scaleFactor);
            } else {
                bitmap = BitmapCodec.decodeRgb565(imageContent, 1);
            }

            if (bitmap != null) {
                // The smaller ratio fits both sides: for 1500x1000 it is about 0.667, so scaleBy
                // gives 1000x666. A ratio of 1 or more skips resizing.
                float widthCorrectionFactor = target.getWidth() / (float) bitmap.getWidth();
                float heightCorrectionFactor = target.getHeight() / (float) bitmap.getHeight();
                float correctionFactor = (widthCorrectionFactor < heightCorrectionFactor) ? widthCorrectionFactor : heightCorrectionFactor;
                if (correctionFactor < 1 && correctionFactor > 0) {
                    Bitmap scaled = BitmapCodec.scaleBy(bitmap, correctionFactor);
                    bitmap.recycle();
                    return new DecodeResult(scaled, 0);
                }
                return new DecodeResult(bitmap, 0);
            }

            return new DecodeResult(null, 5);
        } catch (OutOfMemoryError e) {
            return new DecodeResult(null, 6);
        }
    }

    /**
     * Only width drives sampling and nothing resizes afterwards, so 2500 pixels at target 800
     * gives a factor of 3, rounded to 2, and a bitmap 1250 wide. targetMode maps as in
     * decodeWithConfig, and a targetWidth of 0 throws.
     */
    public static final DecodeResult decodeWithTargetMode(byte[] imageContent, int targetMode, int targetWidth) {
        if (DataUtils.isEmptyBytes(imageContent)) {
            return new DecodeResult(null, 4);
        }

        try
        {
            ImageInfo imageInfo = ImageInfoParser.getImageInfo(imageContent);
            if (imageInfo == null) {
                return new DecodeResult(null, 3);
            }

            if (imageInfo.getArea() >= 16058880) {
                return new DecodeResult(null, 2);
            }

            if (imageContent.length >= 5242880) {
                return new DecodeResult(null, 1);
            }

            Bitmap bitmap;

            int scaleFactor = imageInfo.getWidth() / targetWidth;

            switch (targetMode) {
                case 1:
                    if (scaleFactor > 1) {
                        bitmap = BitmapCodec.decodeArgb4444(imageContent, scaleFactor);
                    } else {
                        bitmap = BitmapCodec.decodeArgb4444(imageContent, 1);
                    }
                    break;
                case 2:
                    if (scaleFactor > 1) {
                        bitmap = BitmapCodec.decodeArgb8888(imageContent, scaleFactor);
                    } else {
                        bitmap = BitmapCodec.decodeArgb8888(imageContent, 1);
                    }
                    break;
                default:
                    if (scaleFactor > 1) {
                        bitmap = BitmapCodec.decodeRgb565(imageContent, scaleFactor);
                    } else {
                        bitmap = BitmapCodec.decodeRgb565(imageContent, 1);
                    }
                    break;
            }

            if (bitmap != null) {
                return new DecodeResult(bitmap, 0);
            }

            return new DecodeResult(null, 5);
        } catch (OutOfMemoryError e) {
            return new DecodeResult(null, 6);
        }
    }

    /**
     * getConfig returns null for formats without a public config; that case and a null bitmap fall
     * back to ARGB_8888.
     */
    public static Bitmap.Config configOf(Bitmap bitmap) {
        if (bitmap != null) {
            Bitmap.Config config = bitmap.getConfig();
            if (config != null) {
                return config;
            }
        }

        return Bitmap.Config.ARGB_8888;
    }

    public static int allocationSize(Bitmap bitmap) {
        // Uses the stride between rows: a 100x100 ARGB_8888 bitmap gives 400 * 100 = 40000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * A null bitmap fails. This bound is inclusive, while the decode methods reject an area equal
     * to it.
     */
    public static boolean isWithinLimit(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            ImageInfo imageInfo = new ImageInfo(bitmap.getWidth(), bitmap.getHeight(), BitmapUtils.allocationSize(bitmap));
            return (imageInfo.getArea() <= 16058880);
        }

        return false;
    }

    /**
     * inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels. Decoding
     * errors leave both at -1, and the third ImageInfo value is 0.
     */
    public static ImageInfo readResourceSize(Context context, int resourceId)
    {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        return new ImageInfo(options.outWidth, options.outHeight, 0);
    }
}
