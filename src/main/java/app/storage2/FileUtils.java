package app.storage2;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder helpers of the stores: copy, delete, read and write whole files, and copy
 * folders out of the assets.
 */
public class FileUtils {

    /** Deletes a file, or a folder with everything in it. A missing file counts as deleted. */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        clearDirectory(file);
        return file.delete();
    }

    /** Deletes everything inside a folder and keeps the folder. */
    public static void clearDirectory(File dir) {
        final File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /** Number of entries directly inside a folder (0 when it is missing). */
    public static int countEntries(File dir) {
        final String[] names = dir == null ? null : dir.list();
        return names == null ? 0 : names.length;
    }

    /** Creates the folder (and its parents) when missing. */
    public static void ensureDir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** The key a document file is stored under: its name up to the first dot. */
    public static String keyFromFileName(String fileName) {
        final int dot = fileName.indexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null) {
            ensureDir(parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            copy(in, target);
        }
    }

    /** Copies a folder tree; existing target files are replaced only when overwrite is set. */
    public static void copyDirectory(File source, File target, boolean overwrite) throws IOException {
        ensureDir(target);
        final File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            final File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, dest, overwrite);
            } else if (overwrite || !dest.exists()) {
                copyFile(child, dest);
            }
        }
    }

    /** Copies an asset folder tree (or a single asset file) into the target folder. */
    public static void copyAssets(AssetManager assets, String assetPath, File target) throws IOException {
        final String[] names = assets.list(assetPath);
        if (names == null || names.length == 0) {
            try (InputStream in = assets.open(assetPath)) {
                copy(in, target);
            }
            return;
        }
        ensureDir(target);
        for (String name : names) {
            copyAssets(assets, assetPath + "/" + name, new File(target, name));
        }
    }

    /** Copies one asset file to the given path. */
    public static void copyAssetFile(AssetManager assets, String assetPath, String targetPath) throws IOException {
        try (InputStream in = assets.open(assetPath)) {
            copy(in, new File(targetPath));
        }
    }

    /** Gives a viewer intent the content URI of a local file (nothing for a blank path). */
    public static void attachFilePath(Intent intent, Context context, String path) {
        if (path == null || path.trim().length() == 0) {
            return;
        }
        final File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        final String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        final String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Opens a local document in the viewer app the system picks. */
    public static void openExternalDocument(Context context, String path) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        attachFilePath(intent, context, path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void copy(InputStream in, File target) throws IOException {
        final File parent = target.getParentFile();
        if (parent != null) {
            ensureDir(parent);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
