package app.files;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.storage2.FileUtils;

/**
 * Names of the image files the screens produce, and the temp file the camera app writes into.
 */
public class FileNameUtils {
    private static final String TEMP_IMAGE_NAME = "TempImage.jpg";

    /** A new name for a captured photo. */
    public static String createImageFileName() {
        return "IMG_" + timestamp() + ".jpg";
    }

    /** A new name for a drawn (PNG) image. */
    public static String newFileName() {
        return "IMG_" + timestamp() + ".png";
    }

    public static String getTempImageName() {
        return TEMP_IMAGE_NAME;
    }

    /** The temp file the camera app writes the picture into. */
    public static File createTempImageFile(Context context) {
        return new File(context.getFilesDir(), TEMP_IMAGE_NAME);
    }

    public static boolean deleteTempImageFile(Context context) {
        return createTempImageFile(context).delete();
    }

    public static byte[] readBytes(String path) throws IOException {
        return FileUtils.readBytes(new File(path));
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
