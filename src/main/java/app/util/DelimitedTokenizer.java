package app.util;

/**
 * Tokenizes delimiter-separated value strings. Works like J2SE's StringTokenizer.
 *
 */
public class DelimitedTokenizer {
    private final String[] tokens;
    private final String delimiter;
    private int index;
    private final boolean returnDelims;


    public DelimitedTokenizer(String source, String delimiter) {
        this(source, delimiter, false);
    }

    public DelimitedTokenizer(String source, String delimiter, boolean returnDelims) {
        tokens = StringUtil.splitString(source, delimiter);
        this.delimiter = delimiter;
        index = 0;
        this.returnDelims = returnDelims;
    }


    /**
     * Returns the next token, or the delimiter between tokens when delimiters are returned, and
     * advances the internal position.
     *
     * @return String handle or null
     */
    public String nextToken() {
        if (returnDelims) {
            // With delimiters, index walks token, delimiter, token, and so on. Odd indices return
            // the delimiter and even ones return tokens[index / 2], so "a,b" yields a, ",", b,
            // which is 2n - 1 items for n tokens.
            if ((tokens.length * 2) - 1 <= index) return null;

            if (index == 0) return tokens[index++];
            if (index == 1) { index++; return delimiter; }
            if ((index & 1) == 1) { index++; return delimiter; }
            return tokens[index++ / 2];
        }

        if (tokens.length <= index) return null;

        return tokens[index++];
    }


    public int countTokens() {
        return tokens.length * (returnDelims ? 2 : 1) - (returnDelims ? 1 : 0);
    }

}
