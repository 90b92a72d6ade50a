package app.support;

import java.io.IOException;

/**
 * Utility helpers that assert contract conditions and throw when a predicate fails.
 */
public class Preconditions {

    /**
     * Throws an {@link IOException} with the supplied message when {@code predicate} is false.
     *
     * @param predicate value that must evaluate to true
     * @param message   detail message supplied to the exception
     * @throws IOException when {@code predicate} is false
     */
    public static void checkIo(boolean predicate, String message) throws IOException {
        // Only a false predicate throws, and the message goes to the exception unchanged.
        if (!predicate) {
            throw new IOException(message);
        }
    }

    /**
     * Throws an {@link IllegalStateException} with the supplied message when {@code predicate} is false.
     *
     * @param predicate value that must evaluate to true
     * @param message   detail message supplied to the exception
     */
    public static void check(boolean predicate, String message) {
        // Same rule as checkIo, but the exception is unchecked, so callers need no throws clause.
        if (!predicate) {
            throw new IllegalStateException(message);
        }
    }
}
