package app.log;

import android.util.Log;

/**
 * Logging of the scanner and camera code under one tag. trace() logs the calling method.
 */
public final class DebugLog {

    private static final String TAG = "ClientScanner";

    private DebugLog() {
    }

    /** Logs the class and method that called it. */
    public static void trace() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            Log.v(TAG, stack[1].getClassName() + "." + stack[1].getMethodName());
        }
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
    }

    public static void exception(Throwable t) {
        error(t);
    }

    public static void logException(Throwable t) {
        error(t);
    }
}
