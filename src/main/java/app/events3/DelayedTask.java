package app.events3;

import app.error.Connection;

public final class DelayedTask implements Task {

    // State machine identifier captured when the task was scheduled.
    private final int eventId;

    // Scheduled action code to deliver.
    private final int code;

    // Time to wait per sleep cycle.
    private final long delay;

    // Optional event data delivered with the action.
    private final ControllerEvent data;

    // Back-reference used to hand the action to the controller.
    private final EventSink handler;

    // Number of delay cycles remaining.
    private int remaining;

    // Set to false when the task is cancelled or has delivered its action.
    private volatile boolean active = true;

    /**
     * Creates a new delayed action targeted at the supplied event sink.
     * Delays above 2000 ms are split into one-second sleeps.
     *
     * @param id the state machine identifier
     * @param queue the sink receiving the action
     * @param delay delay in milliseconds
     * @param code the delayed action code
     * @param data optional event data
     * @param loc connection, unused
     */
    public DelayedTask(int id, EventSink queue, int delay, int code, ControllerEvent data, Connection loc) {
        this.handler = queue;
        // Long delays become whole one-second cycles, so cancellation is checked each second. The
        // remainder is dropped: 2500 gives two cycles, 2000 ms in all.
        if (delay > 2000) {
            this.delay = 1000;
            this.remaining = delay / 1000;
        } else {
            this.delay = delay;
            this.remaining = 1;
        }

        this.eventId = id;
        this.code = code;
        this.data = data;
    }

    /** Cancels any pending dispatch request. */
    void cancel() {
        this.active = false;
    }

    /**
     * Sleeps for the configured period and delivers the wrapped action if still active.
     * Cancelled tasks are quietly ignored. Any exception is swallowed.
     */
    @Override
    public void run() {
        try {
            // A zero or negative delay skips the loop and delivers at once.
            if (delay > 0) {
                try {
                    while (remaining > 0) {
                        // Checked before each sleep; a cancel during the final sleep is caught by
                        // the active test below.
                        if (!active) {
                            return;
                        }
                        --remaining;
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException exception) {
                    // An interrupt abandons delivery.
                    return;
                }
            }
            if (active) {
                // Prevent double delivery.
                active = false;
                // Without data, deliverNext makes the sink fetch the current session data itself.
                if (data == null) {
                    handler.deliverNext(eventId, code);
                } else {
                    handler.deliver(eventId, code, data);
                }
            }
        } catch (Exception exception) {
            // Errors are ignored.
            return;
        }
    }
}
