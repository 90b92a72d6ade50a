package app.events3;

import app.error.Connection;

/**
 * Single-cycle delayed request that sends event 234 so the state machine drains one queued
 * external event.
 */
public final class DelayedSyncTask implements Task {

    // Target state machine identifier.
    private final int eventId;

    // Time to wait before dispatch.
    private final long delay;

    // Coordinator that receives the request.
    private final EventSink handler;

    // Number of delay cycles remaining.
    private int remaining;

    // Set to false once the task is cancelled.
    private volatile boolean active = true;

    /**
     * Creates a new delayed request targeted at the supplied event sink.
     *
     * @param id the state machine identifier
     * @param queue the sink receiving the request
     * @param delay delay in milliseconds
     * @param loc connection, unused
     */
    public DelayedSyncTask(int id, EventSink queue, int delay, Connection loc) {
        this.eventId = id;
        this.handler = queue;
        this.delay = delay;
        // Always one cycle, whatever the delay length.
        remaining = 1;
    }

    /** Cancels any pending dispatch request. */
    void cancel() {
        this.active = false;
    }

    /**
     * Sleeps for the configured period and, if still active, hands event 234 to the sink.
     * Cancelled tasks are quietly ignored. Any exception is swallowed.
     */
    @Override
    public void run() {
        try {
            // A delay of 0, used when the first event is queued, sends 234 without sleeping.
            if (delay > 0) {
                try {
                    while (remaining > 0) {
                        if (!active) {
                            return;
                        }
                        --remaining;
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException exception) {
                    return;
                }
            }
            if (active) {
                // Goes through handleEvent rather than deliver, so 234 reaches the queue-draining
                // branch.
                handler.handleEvent(eventId, 234, null);
            }
        } catch (Exception exception) {
            // Errors are ignored.
        }
    }
}
