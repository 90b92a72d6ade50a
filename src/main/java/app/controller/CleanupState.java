/*
 * Logs the session out once and then hands over to a fixed next step. advance calls logout on the
 * context and returns the step given at construction. Events are ignored because transition
 * returns this.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.manager.ManagerFactory;
import event.EventInfo;

public class CleanupState implements Step2 {

    private final ManagerFactory context;
    private final Step2 next;

    public CleanupState(ManagerFactory context, Step2 next) {
        this.context = context;
        this.next = next;
    }

    @Override
    public Boolean getAcknowledged() {
        return Boolean.TRUE;
    }

    @Override
    public Step2 advance() throws Exception {
        // Logout runs before next is returned, so the next step starts with the session already
        // ended. If logout throws, next is never returned.
        this.context.logout();
        return next;
    }

    public String toString() {
        this.context.getConfig().getClient();
        return super.toString();
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.TRUE;
    }

    @Override
    public Integer[] getLevels() {
        return null;
    }

    @Override
    public ChangeTracker getPendingAction() {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public Step2 transition(int eventCode, ControllerEvent event) throws Exception {
        // Events never move this step on; only advance yields next.
        return this;
    }

    @Override
    public final boolean isRetryable() {
        return true;
    }

    @Override
    public final boolean needsReset() {
        return true;
    }

    @Override
    public final int getResultCode() {
        return 0;
    }

    @Override
    public final void release() {
    }

    @Override
    public final EventInfo getPayload() {
        return null;
    }
}
