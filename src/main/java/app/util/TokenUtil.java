/*
 * Turns delimited text into structures. parseToHashtable finds the nearest of five delimiter
 * strings, hands each hit to an ObjectParser as a Token, and resumes searching after it; the
 * parser's accumulated result is returned once no delimiter remains. split cuts a string on a
 * separator, and the other two methods pass values to the JSON parser and value writer.
 */
package app.util;

import app.json.JsonParser2;
import app.json.ValueWriter;
import app.parse.ObjectParser;
import app.parse.Token;
import java.util.Hashtable;
import java.util.Vector;

public class TokenUtil {
    public static Object parseValue(String source) {
        return (new JsonParser2()).parse(source);
    }

    /**
     * Picks the match nearest to offset and returns the delimiter, the text from offset up to it,
     * and its index. Only a strictly smaller position replaces the current best, so on a tie the
     * earlier array entry wins. Null or empty entries are skipped, and no match at all gives index
     * -1 with a null type.
     */
    private static Token findFirstDelimiter(int offset, String source, String[] delims) {
        String delim = null;
        int index = -1;

        for (int j = 0 ; j < delims.length; j++) {
            if (delims[j] == null || delims[j].equals("")) {
                continue;
            }

            int pos = source.indexOf(delims[j], offset);

            // Search from given start position
            if ((pos != -1) && ((index > pos) || (index == -1))) {
                index = pos;
                delim = delims[j];
            }
        }

        if (index != -1) {
            return new Token(delim, source.substring(offset, index), index);
        } else {
            return new Token(null, null, -1);
        }
    }

    public static Hashtable parseToHashtable(String source, String delimTupleStart, String delimTupleEnd, String delimSetStart, String delimSetEnd, String delimSeparator) {
        Token token = TokenUtil.findFirstDelimiter(0, source, new String[]{delimTupleStart, delimTupleEnd, delimSetStart, delimSetEnd, delimSeparator});
        boolean found = (token.index != -1);

        ObjectParser objParser = new ObjectParser(delimTupleStart, delimTupleEnd, delimSetStart, delimSetEnd, delimSeparator);
        while (found) {
            objParser.consume(token);
            // Searching resumes just past the matched delimiter; for example, a ',' found at index
            // 4 restarts the search at 5.
            token = TokenUtil.findFirstDelimiter(token.index + token.type.length(), source, new String[]{delimTupleStart, delimTupleEnd, delimSetStart, delimSetEnd, delimSeparator});
            found = (token.index != -1);
        }

        return objParser.getResult();
    }

    public static String[] split(String source, String separator) {
        Vector<String> list = new Vector<String>();

        if ((source != null) && (separator != null)) {
            int n = separator.length();

            while (true) {
                int i = source.indexOf(separator);

                // An empty separator ends the loop at once, so the whole source becomes the only
                // element; a trailing separator leaves an empty last element.
                if ((i >= 0) && (n > 0)) {
                    String part = source.substring(0, i);
                    source = source.substring(i + n);
                    list.add(part);
                } else {
                    break;
                }
            }

            list.add(source);

            String[] arr = new String[list.size()];

            for (int i = 0 ; i < list.size(); i++) {
                arr[i] = list.get(i);
            }

            return arr;
        } else {
            // A null source or separator gives an empty array rather than null.
            return new String[0];
        }
    }

    public static String format(Object handle) {
        return new ValueWriter().write(handle);
    }
}
