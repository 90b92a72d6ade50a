package config;

/**
 * Build flags of the client.
 */
public final class AppFlags {

    /** Debug build: registers the activities with the LeakWatcher. */
    public static final boolean DEBUG = false;

    private AppFlags() {
    }
}
