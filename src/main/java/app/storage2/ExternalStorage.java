package app.storage2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import app.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExternalStorage {

    private static final String[] excludedPaths = new String[]{
            "/IPSM"
    };

    public static File getExternalFilesDirChecked(Context context) throws Exception {
        ensureExternalStorageMounted();
        return context.getExternalFilesDir(null);
    }

    public static String getExternalStoragePathChecked() throws Exception {
        ensureExternalStorageMounted();
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * This method checks if the external storage is mounted.
     *
     * @return true if external storage is mounted
     */
    public static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * In order have settings for external storage.
     * It needs on new installation and app data cleared.
     *
     * @param context ApplicationContext
     * @return true when it's first time app created to check external storage
     */
    public static boolean isFirstExternalStorageCheck(Context context) {
        final SharedPreferences externalStoragePreferenceFile = context.getSharedPreferences("SharedPreferenceExternalStorage", Context.MODE_PRIVATE);

        boolean isFileStorageExternalExist = externalStoragePreferenceFile.contains("KeyExternalStorageExist");
        if (!isFileStorageExternalExist) {
            SharedPreferences.Editor edit = externalStoragePreferenceFile.edit();
            edit.putBoolean("KeyExternalStorageExist", true);
            edit.commit();
            return true;
        }

        return false;
    }

    /**
     * Retrieves whether user should use external storage for files.
     *
     * @param context ApplicationContext.
     * @return true when it's true for using external storage.
     */
    public static boolean isExternalStorageEnabled(Context context) {
        final SharedPreferences externalStoragePreferenceFile = context.getSharedPreferences("SharedPreferenceExternalStorage", Context.MODE_PRIVATE);

        boolean isFileStorageExternalExist = externalStoragePreferenceFile.contains("KeyExternalStorage");
        if (!isFileStorageExternalExist) {
            SharedPreferences.Editor edit = externalStoragePreferenceFile.edit();
            boolean isFileStorageExternal = isExternalStorageMounted();
            edit.putBoolean("KeyExternalStorage", isFileStorageExternal);
            edit.commit();
            return isFileStorageExternal;
        }

        boolean isExternalStorage = externalStoragePreferenceFile.getBoolean("KeyExternalStorage", false);

        return isExternalStorage;
    }

    /**
     * Tries to find and return the path of a removable external storage (e.g. micro SD cards).
     *
     * @param context current context
     * @return the path to a removable storage or <code>null</code> if no removable storage exists.
     */
    public static String findRemovableStoragePath(Context context) {
        try {
            Set<String> secondarySdCards = new HashSet<>();
            List<String> sdCards = new ArrayList<>();

            // For API 23 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                File[] externalCacheDirs = context.getExternalCacheDirs();

                // Convert to root path of /storage/0123-ABCD/Android/data/com.package.name/cache
                for (File file : externalCacheDirs) {
                    if (file != null && Environment.isExternalStorageRemovable(file)) {
                        String path = file.getPath();
                        String[] split = path.split("/Android");
                        sdCards.add(split[0]);
                    }
                }
            } else { // For API 22 and below
                sdCards.add(System.getenv("SECONDARY_STORAGE"));
            }

            for (int i = 0; i < sdCards.size(); i++) {
                String rawSecondaryStoragePath = sdCards.get(i);
                if (!StringUtil.isBlank(rawSecondaryStoragePath)) {
                    Collections.addAll(secondarySdCards, rawSecondaryStoragePath.split(File.pathSeparator));
                }
                String[] paths = secondarySdCards.toArray(new String[secondarySdCards.size()]);

                // Remove USB paths
                List<String> microSDs = new ArrayList<>();
                for (int j = 0; j < paths.length; j++) {
                    if (!paths[j].toLowerCase().contains("usb")) {
                        microSDs.add(paths[j]);
                    }
                }

                for (int j = 0; j < microSDs.size(); j++) {
                    if (!microSDs.get(j).equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) &&
                            !containsAnyPath(microSDs.get(j), excludedPaths)) {
                        return microSDs.get(j);
                    }
                }
            }
            return null;
        } catch (Exception e) {

        }
        return null;
    }

    private static boolean containsAnyPath(String path, String[] excludedSubPaths) {
        for (String subPath : excludedSubPaths) {
            if (path.contains(subPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes external storage settings when user chooses another option.
     *
     * @param context ApplicationContext.
     */
    public static void clearExternalStorageSetting(Context context) {
        final SharedPreferences externalStoragePreferenceFile = context.getSharedPreferences("SharedPreferenceExternalStorage", Context.MODE_PRIVATE);
        if (externalStoragePreferenceFile.contains("KeyExternalStorage")) {
            SharedPreferences.Editor edit = externalStoragePreferenceFile.edit();
            edit.remove("KeyExternalStorage");
            edit.commit();
        }
    }

    public static void ensureExternalStorageMounted() throws IOException {
        boolean isMounted = isExternalStorageMounted();

        if (!isMounted) {
            throw new IOException("External file storage not mounted or not available.");
        }
    }

}
