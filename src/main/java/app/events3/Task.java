package app.events3;

/**
 * run() declares no checked exceptions, so implementations handle their own.
 */
public interface Task {

    /**
     * Performs the task's work.
     */
    void run();
}
