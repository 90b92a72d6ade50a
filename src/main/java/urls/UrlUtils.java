package urls;

/**
 * URL helpers for the connections scripts open.
 */
public class UrlUtils {

    /**
     * The URL to connect to: surrounding blanks removed, and http:// put in front of an address
     * given without a scheme ("host/path" becomes "http://host/path").
     */
    public static String resolve(String url) {
        String trimmed = url.trim();
        return trimmed.indexOf("://") > 0 ? trimmed : "http://" + trimmed;
    }
}
