package util;

/** Text helpers of the LDAP message classes. */
public final class StaticUtils {

    private StaticUtils() {
    }

    /** The exception's message, or its class name when it has none; a cause is named after it. */
    public static String getExceptionMessage(Throwable t) {
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        Throwable cause = t.getCause();
        if (cause != null && cause != t) message += " (caused by " + getExceptionMessage(cause) + ")";
        return message;
    }

    /** A byte as "0x" and two hex digits, e.g. 0x4A. */
    public static String formatByte(byte b) {
        return String.format("0x%02X", b & 0xFF);
    }
}
