package app.codes;

/**
 * Value type codes of sortable entries.
 */
public class ByteCodes {

    /**
     * Types 35 and 36 hold whole numbers that sort by magnitude (absolute value), with ties broken
     * by the signed value.
     */
    public static boolean isWordCode(byte type) {
        return type == 35 || type == 36;
    }
}
