package app.config;

public class Unescaper {

    /**
     * In the pattern, '_' copies the next value byte and '#' skips one. A backslash makes the next
     * pattern character literal, and other characters are copied. Leftover value bytes go at the
     * end: "1234" with "_-#_" gives "1-34". A null or empty input returns value unchanged.
     */
    public static String unescape(String value, String escapePattern) {
        StringBuffer sb = new StringBuffer();
        if (escapePattern != null && !"".equals(escapePattern) && value != null && !"".equals(value)) {
        	byte[] p = value.getBytes();
        	byte[] e = escapePattern.getBytes();
            boolean escape = false;
            boolean eof = false;
            int n = 0;
            for (int i = 0; i < e.length; i++) {
                char c = (char)e[i];
                if (!escape && (isBackslash(c))) {
                    escape = true;
                } else if (!eof && !escape && (isUnderscore(c) || isHash(c))) {
                    if (!isHash(c)) {
                        sb.append((char)p[n]);
                    }
                    n += 1;
                    if (n == p.length) {
                        eof = true;
                    }
                } else {
                    if (escape || !isUnderscore(c)) {
                        sb.append(c);
                    }
                    escape = false;
                }
            }
            for (; n < p.length; n += 1) {
                sb.append((char)p[n]);
            }
            value = sb.toString();
        }
        return value;
    }

    private static boolean isHash(char c) {
        return '#' == c;
    }

    private static boolean isBackslash(char c) {
        return '\\' == c;
    }

    private static boolean isUnderscore(char c) {
        return '_' == c;
    }
}
