/*
 * Handles going back from a set of screens. It optionally runs their leave-back MEL and records
 * the traversal through the shared forward logic. It then builds the cycle state and previous
 * question number for returning to the synevel's previous question and hands them to
 * SetupNewQuestionState.
 */
package app.controller;

import app.error.ProtocolException;
import app.events3.Step2;
import app.mel.SynevelMelRunner;
import app.reply.AnswerOptions;
import app.reply.SynevelState;
import app.state.ScreenBase;

/**
 * Transition state for synevel questions traversed if back is pressed.
 */

public class SynevelTransitionBackState extends SynevelTransitionForwardState {
	private boolean backwards;

	public SynevelTransitionBackState(SynevelState state, ScreenBase[] lvs, boolean exitOnly) {
		super(state, lvs, (byte) 1);
		this.backwards = exitOnly;
	}

	public Step2 advance() {
		try {
			// Screens are left in reverse order, each bracketed by tracker signals 9 and 10.
			if(this.backwards) {
				for(int i = this.movelets.length - 1; i >= 0; i--) {
					ScreenBase lv = this.movelets[i];
					SynevelMelRunner statement = lv.getScreenActions();
					lv.getStateTracker().signal((byte) 9);
					statement.runMelOnLeaveBack();
					lv.getStateTracker().signal((byte) 10);
				}
			}
			if(!this.rootState.isEmpty()) {
				processMovelets();
			}
			AnswerOptions newCycle;
			short newPrevQNum;
			boolean newCycleStart;
			short sourceLoop = this.synevelState.getPreviousQuestionNum();
			// Returning to the question the root cycle is currently on reuses its new cycle state,
			// attached to the root; otherwise the root itself starts a new cycle.
			if(sourceLoop != -2 && rootState.getCurrentNum() == sourceLoop) {
				newCycleStart = false; // false back
				newPrevQNum = this.rootState.getPrevNum();
				if(log) {
					short checkPrevQNum = rootState.getPrevNumFor(sourceLoop);
					if(checkPrevQNum != newPrevQNum) {
						throw new IllegalStateException("Invalid prevQNum on back operation: " + checkPrevQNum + " != " + newPrevQNum);
					}
				}
				newCycle = this.rootState.getNewCycleState();
				if(newCycle == null) {
					throw new RuntimeException("Invalid cycle cancel: newCycleState=null, _currentQPrevNum=" + sourceLoop);
				}
				newCycle.attachTo(this.rootState);
			}
			else { // build new restore position and cycle state
				newCycleStart = true;
				newCycle = this.rootState;
				newPrevQNum = this.rootState.getPrevNumFor(sourceLoop);
			}
			// needsSync is true and qCount is 1, so the counts advance by one.
			return new SetupNewQuestionState(this.synevelState, sourceLoop, newPrevQNum, newCycle, newCycleStart, true, 1);
		} catch(Exception e) {
			throw new ProtocolException((short) 602, this, e);
		}
	}
}
