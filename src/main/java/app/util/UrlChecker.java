package app.util;

import android.net.Uri;
import android.util.Patterns;
import android.webkit.URLUtil;

/**
 * Checks links before they are opened: web addresses must be well formed, other links need a
 * scheme.
 */
public class UrlChecker {

    /**
     * An http or https address that is well formed.
     */
    public static boolean isAllowed(String url) {
        return url != null && URLUtil.isNetworkUrl(url) && URLUtil.isValidUrl(url)
                && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * A link that can be handed to another app: it has a scheme, and web addresses are well formed.
     */
    public static boolean isValid(String url) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            return false;
        }
        if (URLUtil.isNetworkUrl(url.trim())) {
            return isAllowed(url.trim());
        }
        return true;
    }

    /**
     * A phone number as the platform's phone pattern accepts it (input validation of phone
     * fields).
     */
    public static boolean matchesLibraryPattern(String text) {
        return text != null && Patterns.PHONE.matcher(text).matches();
    }

    /**
     * An e-mail address (input validation of e-mail fields, field type 1).
     */
    public static boolean isValidText(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
