package app.signature;

/**
 * A background task of a question screen (a poll) that is cancelled when the screen is left.
 */
public interface CancelableTask {
    void cancel();
}
