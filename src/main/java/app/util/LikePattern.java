/*
 * Single pass that copies each character to a builder and puts a backslash before the four special
 * ones; for example a_b% becomes a\_b\%, and 50\ becomes 50\\.
 */
package app.util;

/**
 * Escapes LIKE wildcard characters (%, _, ?) and the backslash with a backslash.
 *
 */
public class LikePattern {
    public static String escapeLike(String input) {
        int l = input.length();
        StringBuilder o = new StringBuilder(l);

        for (int i = 0; i < l; i++) {
            char c = input.charAt(i);

            switch (c) {
                case '_':
                    o.append("\\_");
                    break;
                case '%':
                    o.append("\\%");
                    break;
                case '?':
                    o.append("\\?");
                    break;
                // Doubling the backslash keeps a literal one in the input from escaping the
                // character after it.
                case '\\':
                    o.append("\\\\");
                    break;

                default:
                    o.append(c);
            }
        }

        return o.toString();
    }
}
