/*
 * Optionally refreshes the synevel's caches and inserts a sync state before the next state, using
 * getPrimaryNextState when no next state was given.
 */
package app.controller;

import app.events3.Step2;
import app.reply.SynevelState;

/**
 * A state that syncs the synevel before moving on to the next state.
 */

public class SyncSynevelState extends AbstractSynevelState {
	private final Step2 nextState;
	private final byte syncType;
        private final int qNum;
        private final int qCount;

    public SyncSynevelState(SynevelState state, byte syncType, Step2 nextState, int qNum, int qCount) {
		super(state);
		this.syncType = syncType;
		this.nextState = nextState;
                this.qNum = qNum;
                this.qCount = qCount;
	}

        public Boolean getAcknowledged()
        {
            return null;
        }

    public boolean needsReset() {
        return true;
    }

    public Boolean getSkippable()
    {
        return null;
    }

    public Step2 advance() {
        Step2 __nextState = (nextState == null) ? getPrimaryNextState() : this.nextState;
        byte action = this.syncType;
        // When the sync dialog is shown, types below 0x10 move up by 0x10, so type 2 becomes 18;
        // types at 0x10 or above are left as they are.
        if(this.settings.isSyncDialogShown() && this.syncType < 0x10) {
            action += (byte)0x10;
        }
        // Only actions 1 to 4 and 17 to 20 sync; any other value goes straight to the next state.
        switch(action) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
            case 18:
            case 19:
            case 20:
                syncCaches();
                return new ControllerStateMenuStartSync(context, __nextState, action, null, this.qNum, this.qCount);
        }
        return __nextState;
    }

    /**
     * Clears the state manager's caches before reloading them.
     */
    public void syncCaches() {
        this.synevelState.getStateManager().clearCaches();
        this.synevelState.getStateManager().reloadCaches();
    }


    public String toString()
	{
		return "SynevelStateSync=" + "[" + "_syncType=" + this.syncType + "; " + "_nextState=" + this.nextState + "]";
	}
}
