/*
 * Turns an int, or a filter value that is a Long or a String, into its text form.
 */
package app.files2;

public class StringConverter {

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    public static String filterValueToString(Object value) {

        if (value == null) {
            throw new IllegalArgumentException("Cannot filter with null value.");
        } else if (value instanceof Long) {
            return ((Long) value).toString();
        } else {
            // Any type other than Long or String fails this cast with a ClassCastException.
            return (String) value;
        }
    }

}
