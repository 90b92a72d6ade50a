package app.log;

import android.util.Log;

/**
 * Debug output of the camera and scanner code, written to the Android log under one tag.
 */
public class DebugLog {
    private static final String TAG = "Zenlaro";

    /** Logs the calling method. */
    public static void trace() {
        final StackTraceElement[] st = new Throwable().getStackTrace();
        if (st.length > 1) {
            Log.v(TAG, st[1].getClassName() + "." + st[1].getMethodName() + ":" + st[1].getLineNumber());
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
        logException(t);
    }

    public static void exception(Throwable t) {
        logException(t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
