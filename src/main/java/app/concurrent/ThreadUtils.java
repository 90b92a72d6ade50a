package app.concurrent;

/**
 * Pauses of the connection code.
 */
public class ThreadUtils {
    /** Sleeps the given time; an interrupt ends the pause early and stays set on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
