package app.storage2;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The app's own folders, and whole files kept by name in its internal files folder.
 */
public class AppDirs {

    /** The internal files folder (stores, sandbox, web apps, logs). */
    public static File getInternalStorageDir(Context context) {
        return context.getFilesDir();
    }

    /** The app's data root, the parent of the files folder. */
    public static File getDataDir(Context context) {
        return context.getFilesDir().getParentFile();
    }

    /** Writes a file in the files folder; gives its path, or null when it could not be written. */
    public static String writeFile(Context context, byte[] data, String name) {
        final File file = new File(getInternalStorageDir(context), name);
        try {
            FileUtils.writeBytes(file, data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads a file of the files folder; null when it is missing or unreadable. */
    public static byte[] readFile(Context context, String name) {
        final File file = new File(getInternalStorageDir(context), name);
        try {
            return file.isFile() ? FileUtils.readBytes(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean deleteFile(Context context, String name) {
        return new File(getInternalStorageDir(context), name).delete();
    }
}
