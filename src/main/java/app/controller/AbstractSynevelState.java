/*
 * Gives synevel states built on SynevelBaseState fixed defaults: no levels, no pending action,
 * never finished, a reset requested, result code 0 and a null payload. handleUnknown,
 * getResultCode, release and getPayload are final, so subclasses cannot change them.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.reply.SynevelState;
import event.EventInfo;

/**
 * Common abstract class for synevel UI states.
 */
public abstract class AbstractSynevelState extends SynevelBaseState {
	protected AbstractSynevelState(SynevelState state) {
		super(state);
	}

	public Integer[] getLevels() {
		return null;
	}

	public ChangeTracker getPendingAction() {
		return null;
	}

	public boolean isFinished() {
		return false;
	}

	public final Step2 handleUnknown(int inputCode, ControllerEvent payload) {
		return null;
	}

	public boolean needsReset() {
		return true;
	}

	public final int getResultCode() {
		return 0;
	}

    public final void release() {
    }

    public final EventInfo getPayload() {
        return null;
    }
}
