/*
 * Applies the next question position to a synevel state and picks what runs next. advance derives
 * new normalized and absolute question counts and resolves the previous question number against
 * the cycle state stored on the synevel. It may write the header, then commits the values with
 * setCycle. The special positions -1, -2 and -3 end in a FinalizedState; any other position leads,
 * through a pending MEL trigger, to the pending state or a new question screen.
 */
package app.controller;

import app.error.ProtocolException;
import app.events3.Step2;
import app.synevel.Reply;
import app.reply.AnswerOptions;
import app.reply.SynevelState;

/**
 * Intermediate State that creates the Nth question in a synevel and sets the current state to the resulting answer(s).
 */

public class SetupNewQuestionState extends AbstractSynevelState {
        // incremental state
        private final AnswerOptions cycleState;
	/**
	 * Target question number, or one of the special values -1, -2 and -3 handled in advance.
	 */
	private final short qType;
	private final boolean newCycle;
	private final boolean needsSync;
	private final short prevQNum;
        private final int qCount;

	public SetupNewQuestionState(SynevelState parent, short nextQNumAbs, short prevQNum, AnswerOptions cycleState, boolean wasCancelled, boolean needsSync, int qCount)
	{
            super(parent);
            this.qType = nextQNumAbs;
            this.cycleState = cycleState;
            this.newCycle = wasCancelled;
            this.needsSync = needsSync;
            this.prevQNum = prevQNum;
            this.qCount = qCount;
	}

        public Boolean getAcknowledged()
        {
            return Boolean.TRUE;
        }


	public Step2 advance() {
		try {
                    // Get actual new counts
                    short actualNewQCountAbs = (short)(this.synevelState.getQCountAbs() + Math.max(1, this.qCount));
                    // Both counts grow by max(1, qCount): with a normalized count of 4 and qCount
                    // 0 the new count is 5, and with qCount 3 it is 7.
                    short actualNewQCountNorm = (short)(this.synevelState.getQCountNorm() + Math.max(1, this.qCount));
                    // Kept before any adjustment, so the debug output shows the value first
                    // computed.
                    short desiredNewQCountNorm = actualNewQCountNorm;
                    short actualNewPrevQNum;
                    switch(qType) {
                    // -2 restarts the normalized count at 0 and then shares the -1/-3 path.
                    case -2:
                        actualNewQCountNorm = 0;
                        // fall through
                    case -3:
                    case -1:
                        this.synevelState.setCycle(qType, this.prevQNum, actualNewQCountNorm, actualNewQCountAbs, this.cycleState);
                        // Only -1 passes true to FinalizedState.
                        return new FinalizedState(this.synevelState, qType == -1);
                    default:
                        // Collapse cycle if outdated
                        AnswerOptions newCycle1 = this.synevelState.getCycleState();
                        // The stored cycle is the one currently on the synevel; its own count and
                        // previous number win only when it is deeper and a sync is required.
                        if(newCycle1.getLevel() > this.cycleState.getLevel() && this.needsSync) {
                            // Shift back question history
                            actualNewQCountNorm = newCycle1.getQCount();
                            actualNewPrevQNum = newCycle1.getPrevNum();
                        }
                        else if(newCycle1.getLevel() < this.cycleState.getLevel()){
                            // A shallower stored cycle keeps the computed counts and records the
                            // new normalized count as the previous number of the given cycle.
                            this.cycleState.setPrevNum(actualNewQCountNorm);
                            actualNewPrevQNum = this.prevQNum;
                        }
                        else {
                            // Update prevQNum
                            actualNewPrevQNum = this.prevQNum;
                            // Skip to exit point when navigating backwards to a cycle and it's possible to resume.
                            Reply m_ams = this.cycleState.findReply(qType, true);
                            // An earlier valid reply for this question is used only when its
                            // question count is below the new normalized count; its body is
                            // decoded before its count and part number are read.
                            if(m_ams != null && m_ams.isValid() && actualNewQCountNorm > m_ams.getQuestionCtn()) {
                                m_ams.decodeBody(this.dataAccess.getSession());
                                actualNewQCountNorm = m_ams.getQuestionCtn();
                                actualNewPrevQNum = m_ams.getPartNum();
                            }
                            if(this.newCycle && m_ams != null) {
                                this.cycleState.setPrevNum(actualNewQCountNorm);
                            }
                        }
                    }
                    // In debug mode a previous question number of 0 is rejected before the counts
                    // are printed.
                    if(log) {
                        if(actualNewPrevQNum == 0) {
                            throw new IllegalStateException("_actualNewPrevQNum is 0 (this=" + String.valueOf(getClass()) + ")");
                        }
                        System.out.println(new StringBuilder().append("_setupNewState(): actualNewQCountAbs=").append(actualNewQCountAbs)
                                .append(", actualNewQCountNorm=").append(actualNewQCountNorm).append(", desiredNewQCountNorm=")
                                .append(desiredNewQCountNorm));
                        // printed in debug mode
                    }
                    // Save updated cycleState
                    if(this.synevelState.isUpdateSynevel() && this.cycleState.store()) {
                            // store() is called only when the synevel is updatable, and the header
                            // is written only when store() reports success.
                            this.dataAccess.updateHeader(this.qType, actualNewQCountNorm, actualNewQCountAbs, actualNewPrevQNum, false);
                    }

                    // Commits the final values whether or not the header was written.
                    this.synevelState.setCycle(qType, actualNewPrevQNum, actualNewQCountNorm, actualNewQCountAbs, this.cycleState);

                    // A pending state takes precedence over a new question screen; either way it
                    // is wrapped in a pending MEL trigger.
                    Step2 __nextState = (synevelState.getPendingState() != null) ? synevelState.getPendingState() : new MultiScreenQuestionState(this.synevelState, this.needsSync);
                    return new ControllerStatePendingMelTrigger(this.synevelState, __nextState, true, false, false, false, false);
		} catch(Exception e) {
			// Any failure here surfaces as protocol error 604.
			throw new ProtocolException((short) 604, this.synevelState, e);
		}
	}

        public Boolean getSkippable()
        {
            return Boolean.TRUE;
        }


	public String toString()
	{
		return "ControllerStateSynevelTransitionSetupNewQuestionState";
	}
}
