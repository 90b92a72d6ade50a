package app.support;

import errors.WrappedException;
import java.util.ArrayList;

/**
 * Loads the required native libraries once and reports whether they are available.
 */
public class NativeLibraryLoader implements Checkable {

    /** Names of all native libraries that must be loaded. */
    private static final ArrayList<String> LIBRARIES = new ArrayList<String>() {
        {
            add("conceal");
        }
    };

    private boolean needsLoad = true;
    private boolean loaded = false;
    private volatile UnsatisfiedLinkError loadError = null;

    /**
     * Loads the native libraries on the first call and caches the outcome for later calls.
     *
     * @return {@code true} when the native libraries are available, {@code false} otherwise
     */
    private synchronized boolean loadLibraries() {
        if (!needsLoad) {
            // Load was already attempted; report the cached outcome.
            return loaded;
        }

        try {
            // Stops at the first library that fails to link; libraries loaded before it stay
            // loaded.
            for (String library : LIBRARIES) {
                System.loadLibrary(library);
            }
            loaded = true;
        } catch (UnsatisfiedLinkError error) {
            loadError = error;
            loaded = false;
        }
        // Set even after a failure, so a failed load is never retried and later calls report the
        // same cached error.
        needsLoad = false;
        return loaded;
    }

    @Override
    public synchronized void check() throws WrappedException {
        // Shares the lock with loadLibraries, so concurrent first checks make a single load
        // attempt.
        if (!loadLibraries()) {
            throw new WrappedException(loadError);
        }
    }
}
