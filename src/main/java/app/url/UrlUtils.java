package app.url;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import android.net.Uri;

/**
 * Classifies the link of a web-link or document question by scheme and file type, and turns file
 * links into paths.
 */
public class UrlUtils {

    private static final String FILE_SCHEME = "file://";

    public static boolean isFileUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).startsWith(FILE_SCHEME);
    }

    public static boolean isYoutubeUrl(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com");
    }

    public static boolean isMp4Url(String url) {
        return hasExtension(url, ".mp4");
    }

    public static boolean is3gpUrl(String url) {
        return hasExtension(url, ".3gp");
    }

    public static boolean isVideoUrl(String url) {
        return isMp4Url(url) || is3gpUrl(url);
    }

    public static boolean isPdfUrl(String url) {
        return hasExtension(url, ".pdf");
    }

    /**
     * The local path of a file link: the part after "file://", decoded.
     */
    public static String getFilePath(String url) {
        if (url == null) {
            return null;
        }
        String path = isFileUrl(url) ? url.substring(FILE_SCHEME.length()) : url;
        return Uri.decode(path);
    }

    /**
     * A link without a scheme, such as "www.example.com", is taken as a web address.
     */
    public static boolean needsNormalization(String url) {
        return url != null && url.trim().length() > 0 && !url.contains("://");
    }

    public static String normalize(String url) {
        return "http://" + url.trim();
    }

    /**
     * Makes a file link absolute ("file://mnt/x" becomes "file:///mnt/x") and checks that the
     * file exists.
     */
    public static String resolveUrl(String url) throws FileNotFoundException {
        String path = getFilePath(url);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        return FILE_SCHEME + file.getAbsolutePath();
    }

    /**
     * A file name for a local copy of the document at url: its last path segment, with every
     * character other than letters, digits, '.', '-' and '_' replaced by '_'.
     */
    public static String toFileName(java.net.URL url) {
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = url.getHost();
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static boolean hasExtension(String url, String extension) {
        if (url == null) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            path = url;
        }
        return path.toLowerCase(Locale.ROOT).endsWith(extension);
    }
}
