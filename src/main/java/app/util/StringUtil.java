package app.util;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains various text manipulation functions.
 *
 */
public class StringUtil {
    public static boolean toBoolean(String s) {
        if (s != null) {
            s = s.trim();

            // Trims and ignores case. Only "true", "1" and "yes" count, and null is false.
            return (s.equalsIgnoreCase("true") | s.equalsIgnoreCase("1") | s.equalsIgnoreCase("yes"));
        } else {
            return false;
        }
    }


    public static String[] splitIntoChunks(String s) {
        String[] list;

        if (s.length() <= 1023) {
            list = new String[1];
            list[0] = s;
        } else {
            // Chunks are 1023 characters, with a shorter last one: 2050 characters give 1023, 1023
            // and 4. Empty input gives one empty chunk.
            int frac = (s.length() % 1023 == 0) ? 0 : 1;
            list = new String[(s.length() / 1023) + frac];

            for (int i = 0, j = 0; i < list.length; i++, j += 1023){
                int n = j + 1023;

                if (n > s.length()) {
                    n = s.length();
                }

                list[i] = s.substring(j, n);
            }
        }

        return list;
    }


    /**
     * Converts double to string with dot as decimal separator.
     *
     * @param n Input double
     * @return String with dot as decimal separator
     */
    public static String doubleToString(double n) {
        String value = String.valueOf(n);
        value = value.replaceFirst(",", ".");

        return value;
    }



    /**
     * Enumeration of objects to string as "[element1,element2]".
     *
     * @param enumeration Input enumeration
     * @return String handle
     */
    public static String enumerationToString(Enumeration enumeration) {
        return enumerationToString(enumeration, null);
    }

    public static String enumerationToString(Enumeration enumeration, String prohibitedValue) {
        if (enumeration == null) {
            return null;
        }

        StringBuffer s = new StringBuffer("[");
        Object element;
        boolean first = true;

        while (enumeration.hasMoreElements()) {
            element = enumeration.nextElement();
            String value = element.toString();

            // Elements whose text equals prohibitedValue are dropped. first stays true until
            // something is written, so no leading comma appears.
            if ((prohibitedValue == null) || (!prohibitedValue.equals(value))) {

                if (!first) {
                    s.append(',');
                }

                s.append(value);
                first = false;
            }
        }

        s.append("]");

        return s.toString();
    }


    public static String vectorToString(Vector v) {
        if (v == null) {
            return null;
        }

        StringBuffer s = new StringBuffer("[");
        Object element;

        for (int i = 0; i < v.size(); i++) {
            if (i > 0) {
                s.append(',');
            }

            element = v.elementAt(i);
            s.append(element);
        }

        s.append("]");

        return s.toString();
    }

    public static String byteArrayToString(byte[] array) {
        if (array == null) {
            return null;
        }

        StringBuffer s = new StringBuffer("[");

        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                s.append(',');
            }

            // Bytes print as signed decimals, so 0xFF appears as -1.
            s.append(array[i]);
        }

        s.append("]");

        return s.toString();
    }



    public static String arrayToString(Object[] a) {
        return arrayToString(a, true);
    }

    /**
     * With addNulls false, null elements are skipped without leaving empty slots. With true they
     * print as "null". Nested arrays are formatted recursively through objectToString.
     */
    public static String arrayToString(Object[] a, boolean addNulls) {
        if (a == null) {
            return null;
        }

        StringBuffer s = new StringBuffer("[");

        boolean first = true;

        for (int i = 0; i < a.length; i++) {
            Object element = a[i];

            // Add non-null only with skipping
            if ((element != null) || addNulls) {

                // Insert comma?
                if (!first) {
                    s.append(',');
                } else {
                    first = false;
                }

                s.append(StringUtil.objectToString(element));
            }
        }

        s.append("]");

        return s.toString();
    }


    public static String lengthToString(byte[] array) {
        if (array == null) {
            return null;
        }

        return Integer.toString(array.length);
    }

    public static String lengthToString(Object[] array) {
        if (array == null) {
            return null;
        }

        return Integer.toString(array.length);
    }


    public static String nullToEmpty(Object object) {
        if (object == null) {
            return "";
        }

        return objectToString(object);
    }


    public static String toStringOptionalUpper(Object object, boolean upper) {
        return upper ? toUpperString(object) : nullToEmpty(object);
    }


    /**
     * Converts object to String. Works similar to string.valueOf() method, with exception that
     * Object array and byte array are formatted similar 'JS' style.
     *
     * @param object Input Object
     * @return NULL or string
     */
    public static String objectToString(Object object) {
        if (object == null) {
            return null;
        }

        // Only byte[] and Object[] get bracket formatting; other primitive arrays fall through to
        // toString.
        if (object instanceof byte[]) {
            return byteArrayToString((byte[]) object);
        }

        if (object instanceof Object[]) {
            return arrayToString((Object[]) object);
        }

        return object.toString();
    }


    /**
     * Converts input to UPPERCASE string.
     *
     * @param a Input
     * @return Uppercase string
     */
    public static String toUpperString(Object a) {
        return nullToEmpty(a).toUpperCase();
    }




    /**
     * Pads string with zeros.
     *
     * @param size     Requested string length
     * @param source   Input string
     * @return Padded string
     */
    public static String leftPadZeros(int size, String source) {
        // Pads only, so a source longer than size is returned whole. leftPadZeros(4, "7") gives
        // "0007".
        int l = size - source.length();

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < l; i++) {
            buf.append("0");
        }

        return buf.append(source).toString();
    }


    /**
     * Replaces one or more occurrence in strings.
     *
     * @param replacements Replacement pairs.
     * @param application  String to apply replacements.
     * @return String with replaced content
     */
    public static String replaceWithMap(Hashtable replacements, String application) {
        if (replacements != null) {
            Enumeration keys = replacements.keys();

            // Replace each occurrence
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                // Keys apply one after another to the already replaced text, in Hashtable order,
                // which is unspecified. Overlapping keys can therefore give different results.
                application = replaceAllOccurrences(application, key, nullToEmpty(replacements.get(key)));
            }
        }

        return application;
    }


    /**
     * Converts data to hexadecimal string. This function will left-pad zeros to every octets,
     * to keep data in same size cells.
     */
    public static String bytesToHex(byte[] a) {
        if (a == null) {
            return "";
        }

        StringBuffer s = new StringBuffer();

        for (int i = 0; i < a.length; i++) {
            // Get octet as unsigned int
            int octet = a[i] & 0xFF;

            // Extract hex as string
            String hex = Integer.toHexString(octet);

            // Left pad zeros
            if (hex.length() < 2) {
                // Keeps two lowercase digits per byte: 10 becomes "0a" and -1 becomes "ff".
                s.append("0");
            }

            // Append value
            s.append(hex);
        }

        return s.toString();
    }








    /**
     * Null safe String comparison.
     *
     * @param a First value
     * @param b Second value
     * @return negative if a < b, 0 if a equals b, positive if a > b
     */
    public static int compareStrings(String a, String b) {
        // null compares as the empty string, so null and "" are equal here.
        return nullToEmpty(a).compareTo(nullToEmpty(b));
    }


    /**
     * Returns true, if input string contains match string.
     *
     * @param string String
     * @param match  Match
     * @return true if contains match
     */
    public static boolean containsString(String string, String match) {
        if (string == null) {
            return false;
        }

        return string.indexOf(match) >= 0;
    }


    public static int countChar(String input, char c) {
        int count = 0;
        int i;

        if ((input == null) || (input.length() == 0)) {
            return 0;
        }


        for (i = 0; i < input.length(); i++) {
            if (input.charAt(i) == c) {
                count++;
            }
        }

        return count;
    }


    /**
     * Null safe string equality comparison.
     *
     * @param a First
     * @param b Second
     * @return true, if strings match
     */
    public static boolean equalsNullSafe(String a, String b) {
        if ((a == null) || (b == null)) {
            return (a == b);
        }

        return a.equals(b);
    }














    /**
     * Truncates and never rounds. 3.14159 with 2 decimals gives "3.14", and 2.5 with 3 gives
     * "2.500". A zero fraction gives only the integer part when skipHidden is set, otherwise zero
     * padding such as "2.00".
     */
    public static String formatWithDecimals(double value, int decimals, boolean skipHidden) {
        if (decimals < 0) {
            throw new IllegalArgumentException("Illegal value for number of decimal places " + decimals + ". Should be 0 or more");
        }

        String result = String.valueOf(value);
        if (result.indexOf('E') >= 0) {
            result = new BigDecimal(result).toPlainString();
        }
        String num;
        String decimal;
        String point = ".";

        // Check decimals
        if (result.contains(".")) {
            int pos = result.indexOf(".");
            num = result.substring(0, pos);
            decimal = result.substring(pos + 1);
        } else {
            num = result;
            decimal = null;
        }

        // Null decimal part can be translated into integer as value is integer
        if ((decimal == null) || (Double.parseDouble(decimal) == 0)) {
            // Just cut away whatever is after .
            if (skipHidden) {
                return num + "";
            }

            decimal = "";
            for (int i = 0; i < decimals; i++) {
                decimal += "0";
            }

            return num + ((decimals > 0) ? point + decimal : "");
        }

        result = num;

        // Add padded / truncated decimals
        if (decimals > 0) {
            if (isBlank(decimal) || decimals > decimal.length()) {
                result += point + decimal;

                for (int i = decimal.length(); i < decimals; i++) {
                    result += "0";
                }
            } else {
                result += point + decimal.substring(0, decimals);
            }
        }

        return result;
    }


    public static String formatFixed(double value, int decimals) {
        return formatRounded(value, decimals, false);
    }


    public static String formatRounded(double value, int decimals, boolean skipHidden) {
        if (decimals < 0) {
            throw new IllegalArgumentException();
        }

        // Get rounded value
        BigDecimal rounded = new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_EVEN);

        // new BigDecimal(double) takes the exact binary value, so half-even applies only to exact
        // ties. 0.125 to 2 decimals gives 0.12, while 2.675 is stored just below the tie and gives
        // 2.67.
        return formatWithDecimals(rounded.doubleValue(), decimals, skipHidden);
    }












    public static byte[] getUtf8Bytes(String a) {
        if (a == null) {
            return null;
        }

        try {
            return a.getBytes("UTF-8");
        } catch (Exception e) {
            // The platform always supports UTF-8, so this only converts the checked exception.
            throw new RuntimeException(e.toString());
        }
    }


    /**
     * Converts hexadecimal String into byte array.
     *
     * @param input Input handle
     * @return Hexadecimal string converted into byte array
     */
    public static byte[] hexToBytes(String input) {
        // Byte array will be presented as bytes<->char
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Convert hexadecimal string
        int len = input.length() / 2;
        for (int i = 0; i < len; i++) {
            // Reads two hex digits per byte. An odd trailing character is ignored, and a non-hex
            // pair throws NumberFormatException. "0aff" gives {10, -1}.
            int dec = Integer.parseInt(input.substring(i * 2, (i * 2) + 2), 16);
            os.write((char) dec);
        }

        return os.toByteArray();
    }


    public static long parseHexLong(String hex) {
        return Long.parseLong(hex, 16);
    }


    public static boolean isBlank(String a) {
        if (a == null) {
            return true;
        }

        // Whitespace-only strings count as blank.
        return (a.trim().length() > 0) ? false : true;
    }






    /**
     * Returns last index of char from String using linear search.
     *
     * @param handle  Input whereof character is searched
     * @param trailor Trailor character
     * @return trailing index or -1
     */
    public static int lastIndexOfChar(String handle, char trailor) {
        int i;
        char[] fa = handle.toCharArray();

        for (i = fa.length - 1; i >= 0; i--) {
            if (fa[i] == trailor) {
                return i;
            }
        }

        return -1;
    }


    public static String longToHex(long n) {
        if (n < 0) {
            // The sign goes in front of the magnitude: -255 gives "-ff".
            return "-" + Long.toString(-n, 16);
        }

        return Long.toString(n, 16);
    }


    // Doesn't work exactly like indexOf, as this function doesn't return position.
    public static String substringAfterNth(String input, char c, int n) {
        int index = 0;
        int i;

        // Returns same string, when offset is list start
        if (n == 0) {
            return input;
        }

        // Search until Nth occurrence
        for (i = 0; i < n; i++) {
            index = input.indexOf(c, index);

            // Stop, if no occurrence
            if (index < 0) {
                index = -1;
                break;
            }

            // Move to next position
            index++;
        }

        // Separate string
        if (index > 0) {
            return input.substring(index);
        }

        return null;
    }


    public static String bytesToString(byte[] a) {
        if (a == null) {
            return null;
        }

        try {
            // Cut tail zeros
            int l = a.length;

            // Only trailing zero bytes are dropped; zeros inside are decoded as characters.
            while ((l > 0) && (a[l - 1] == 0)) {
                l--;
            }

            return new String(a, 0, l, "UTF-8");
        } catch (Exception e) {
            // Reached only if decoding throws. The whole array, trailing zeros included, comes
            // back as hex.
            return bytesToHex(a);
        }
    }


    /**
     * Returns string from part of a char array. The toString() method of char[] class does not do this as one
     * would expect.
     */
    public static String charsToString(char[] a, int start, int len) {
        return new String(DataUtils.subChars(a, start, len));
    }










    /**
     * Changes one or more occurrence in string to another.
     *
     * @param find        Finding string
     * @param toReplace   String which will replace others
     * @param handle      String which contents will be replaced
     * @return String with replaced content
     */
    public static String replaceAllOccurrences(String handle, String find, String toReplace) {
        // A whitespace-only handle is returned unchanged, even when find would match it.
        if ((StringUtil.isBlank(handle)) || (find == null) || (find.length() == 0)) {
            return handle;
        }

        StringBuffer output = new StringBuffer();
        int offset = 0;
        int pos;

        while ((pos = handle.indexOf(find, offset)) >= 0) {
            output.append(handle.substring(offset, pos));
            output.append(toReplace);

            // Matching resumes after the replaced text, so matches never overlap and replacement
            // text is never searched. "aaa" with find "aa" replaces once.
            offset = pos + find.length();
        }

        output.append(handle.substring(offset));

        return output.toString();
    }





    /**
     * Splits any string into array of strings by unique separator. Uses linear search. Will return
     * null if the input string is null.
     *
     * @param input     Input object to split
     * @param separator The separator char-sequence
     * @return Split String[] or null in case the input is null
     */
    public static String[] splitString(String input, String separator) {
        // Null input gives null, otherwise at least one element. Adjacent or edge separators give
        // empty strings: "a,,b" gives a, empty, b.
        Vector splitted = new Vector();
        int pos;
        int i;

        if (input == null) {
            return null;
        }

        // Split by unique separator
        while ((separator.length() > 0) && ((pos = input.indexOf(separator)) >= 0)) {
            splitted.addElement(input.substring(0, pos));
            input = input.substring(pos + separator.length());
        }

        // Add rest
        splitted.addElement(input);

        // Create array
        String[] a = new String[splitted.size()];

        // Populate array
        if (splitted.size() > 0) {
            for (i = 0; i < splitted.size(); i++) {
                a[i] = (String) splitted.elementAt(i);
            }
        }

        return a;
    }


    /**
     * Returns substring before given search string. Returns null, if separator cannot be found.
     */
    public static String substringBefore(String source, String separator) {
        // Uses the first occurrence of separator. A null source throws.
        int pos = source.indexOf(separator);

        if (pos < 0) {
            return null;
        }

        return source.substring(0, pos);
    }


    /**
     * Returns substring after given search string. Returns null, if separator cannot be found.
     */
    public static String substringAfter(String source, String separator) {
        int pos = source.indexOf(separator);

        if (pos < 0) {
            return null;
        }

        pos += separator.length();

        return source.substring(pos);
    }


    /**
     * Parse value to boolean.
     *
     * @param str        Input
     * @param defaultVal Default value used when parsing is not possible
     * @return Boolean
     */
    public static boolean parseBooleanOrDefault(String str, boolean defaultVal) {
        if (str == null) {
            return defaultVal;
        }

        // Only null gets the default. Any other text except case-insensitive "true", such as "yes"
        // or " true", returns false.
        return "true".equals(str.toLowerCase());
    }


    /**
     * Parse value to integer.
     *
     * @param str        Input
     * @param defaultVal Default value used when parsing is not possible
     * @return integer
     */
    public static int parseIntOrDefault(String str, int defaultVal) {
        try {
            if (isBlank(str)) {
                return defaultVal;
            }

            // Not trimmed, so " 5" fails parseInt and returns the default. Values beyond int range
            // do too.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }


    /**
     * Parse value to long value.
     *
     * @param str        Input
     * @param defaultVal Default value used when parsing is not possible
     * @return long
     */
    public static long parseLongOrDefault(String str, long defaultVal) {
        try {
            if (isBlank(str)) {
                return defaultVal;
            }

            // Same rules as parseIntOrDefault, over the long range.
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
