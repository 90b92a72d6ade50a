package app.ui.helpers;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
    /**
     * Closes 'closeable' if it is an input or output stream, ignoring any exception.
     * Does nothing if 'closeable' is null.
     *
     * @param closeable closeable object
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            // A Reader or Writer is Closeable but is not closed here. null fails both checks.
            if ((closeable instanceof InputStream) || (closeable instanceof OutputStream)) {
                closeable.close();
            }
        } catch (Exception ignore) {
        }
    }
}
