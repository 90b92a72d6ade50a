package app.events3;

import app.events2.ChangeTracker;
import event.EventInfo;

/**
 * Represents one stage inside a transition-driven workflow.
 * Implementations encapsulate the logic that processes event codes and decides
 * how the coordinator should proceed (advance, retry, reset, or finish).
 */
public interface Step2 {

    Integer[] getLevels();

    ChangeTracker getPendingAction();

    boolean isReady();

    boolean isFinished();

    /**
     * Returns the next state; returning this keeps the current state, and the machine then checks
     * whether it is finished.
     */
    Step2 transition(int code, ControllerEvent event) throws Exception;

    Boolean getAcknowledged();

    /**
     * Returning this stops the machine's advance loop.
     */
    Step2 advance() throws Exception;

    boolean isRetryable();

    boolean needsReset();

    int getResultCode();

    void release();

    EventInfo getPayload();

    Boolean getSkippable();
}
