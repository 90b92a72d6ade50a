package app.ui.util;

/**
 * Decimal input: a comma typed as decimal separator is turned into the point that numbers are
 * parsed with.
 */
public final class SeparatorUtils {

    private SeparatorUtils() {
    }

    /** The separator that is replaced. */
    public static String getSeparator() {
        return ",";
    }

    public static String replaceSeparator(String text) {
        return text == null ? null : text.replace(getSeparator(), ".");
    }
}
