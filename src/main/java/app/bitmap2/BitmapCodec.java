/*
 * Converts between encoded image bytes and Android bitmaps, and resizes or rotates bitmaps. The
 * encoders compress into an in-memory stream and return an empty array for a null bitmap. The
 * decoders set a preferred pixel config and a sample size, and return null for null input or
 * undecodable bytes. rotateByExif and thumbnailOfWidth recycle their input when they return a new
 * bitmap, so callers must switch to the returned one.
 */
package app.bitmap2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.zenlaro.client.android.app.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapCodec {
    public static byte[] toJpegBytes(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // Quality 85 trades size for fidelity. Closing a ByteArrayOutputStream has no
                // effect, so the empty catch loses nothing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                return stream.toByteArray();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return new byte[0];
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the platform ignores the quality argument here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
                return stream.toByteArray();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return new byte[0];
    }

    /**
     * compress accepts a quality from 0 to 100 and throws IllegalArgumentException outside that
     * range.
     */
    public static byte[] toJpegBytesQuality(Bitmap bitmap, int quality) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                return stream.toByteArray();
            } finally {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Log.e("ImageCompressing", "Exception " + ex.toString());
                }
            }
        }

        return new byte[0];
    }

    public static Bitmap decodeArgb4444(byte[] imageContent, int scaleFactor) {
        if (imageContent == null) return null;

        Bitmap.Config config = Bitmap.Config.ARGB_4444;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // The decoder rounds inSampleSize down to a power of two and treats values below 1 as 1,
        // so a factor of 3 decodes at half width and half height. The preferred config is only a
        // hint the decoder may override.
        options.inSampleSize = scaleFactor;

        return BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length, options);
    }

    public static Bitmap decodeArgb8888(byte[] imageContent, int scaleFactor) {
        if (imageContent == null) return null;

        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = scaleFactor;

        return BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length, options);
    }

    public static Bitmap decodeRgb565(byte[] imageContent, int scaleFactor) {
        if (imageContent == null) return null;

        Bitmap.Config config = Bitmap.Config.RGB_565;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = scaleFactor;

        return BitmapFactory.decodeByteArray(imageContent, 0, imageContent.length, options);
    }

    /**
     * The placeholder is stretched to exactly width by height, so its aspect ratio is not kept.
     */
    public static Bitmap loadDummyIcon(Context context, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icondummy);
        return BitmapCodec.scaleTo(bitmap, width, height);
    }

    /**
     * A missing orientation tag counts as normal, and mirrored or transposed values fall through
     * the switch unrotated. Any exception, such as an unreadable file, is swallowed and the input
     * comes back unchanged.
     */
    public static Bitmap rotateByExif(String filepath, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap rotated = null;
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    // nothing to do here
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotated = BitmapCodec.rotate(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotated = BitmapCodec.rotate(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotated = BitmapCodec.rotate(bitmap, 270);
                    break;
            }
            // The original is recycled only once a rotated copy exists, so the caller must drop
            // its old reference.
            if (rotated != null)
            {
                bitmap.recycle();
                return rotated;
            }
        } catch(Exception ex) {
        }

        return bitmap;
    }

    /**
     * Shrinks without enlarging and keeps the aspect ratio: 1000x600 at a target of 400 gives a
     * factor of 0.4 and 400x240, with the height truncated.
     */
    public static Bitmap thumbnailOfWidth(Bitmap bitmap, int targetWidth) {
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int scaledHeight = bitmapHeight;
            int scaledWidth = bitmapWidth;
            if (bitmapWidth > targetWidth) {
                float widthFactor = targetWidth / (float) bitmapWidth;
                scaledWidth = targetWidth;
                scaledHeight = (int) (bitmapHeight * widthFactor);
            }

            // The recycle option lets extractThumbnail free the input, so keep only the returned
            // bitmap.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, scaledWidth, scaledHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        return bitmap;
    }

    public static Bitmap scaleBy(Bitmap bitmap, float scaleFactor) {
        if (bitmap == null) {
            return null;
        }

        // Sides truncate toward zero, so 801x600 at 0.5 gives 400x300. A side that reaches 0 makes
        // createScaledBitmap throw.
        int width = (int) (bitmap.getWidth() * scaleFactor);
        int height = (int) (bitmap.getHeight() * scaleFactor);

        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap scaleTo(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap scaleToWidth(Bitmap bitmap, int scaledWidth) {
        if (bitmap == null) {
            return null;
        }

        // The height follows the width ratio, and the bitmap may grow: 200x150 to width 50 gives a
        // factor of 0.25 and 50x37.
        float scaleFactor = scaledWidth / (float) bitmap.getWidth();
        int scaledHeight = (int) (bitmap.getHeight() * scaleFactor);

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so at 90 or 270 degrees the width and
     * height swap.
     */
    private static Bitmap rotate(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
