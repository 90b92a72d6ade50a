/*
 * Processes every screen in initializer mode, then prepares a SetupNewQuestionState from the
 * results, with the screen count as qCount. When the data access layer is dirty, it first routes
 * through a sync state that carries the key range and then reaches that prepared state.
 */
package app.controller;

import app.error.ProtocolException;
import app.events3.Step2;
import app.reply.SynevelState;
import app.state.ScreenBase;

/**
 * Transition state that records questions traversed initially.
 */

public class SynevelTransitionInitialState extends SynevelTransitionForwardState {
	public SynevelTransitionInitialState(SynevelState state, ScreenBase[] lvs) {
		super(state, lvs, (byte) 0);
	}

	public Step2 advance() {
		try {
			if(this.movelets == null) {
				throw new IllegalStateException();
			}
			processMovelets();
			int mom = this.movelets.length;
			
			SetupNewQuestionState nextState0 = new SetupNewQuestionState(this.synevelState, this.currentQ, this.lastQNum, this.currentState, this.forwardDone, false, mom);
			
			// Send any initialization messages
			if(this.dataAccess.isDirty()) {
				// The key range is read before the dirty flag and caches are cleared.
				int syncFlag = this.dataAccess.getMinKey();
				int numItems = this.dataAccess.getMaxKey();
				this.dataAccess.clearDirty();
                                this.dataAccess.clearCaches();
			    return new ControllerStateMenuStartSync(this.context, nextState0, 49, this.dataAccess, syncFlag, numItems);
			}
			return nextState0;
		} catch(Exception e) {
			throw new ProtocolException((short) 602, this, e);
		}
	}
}
