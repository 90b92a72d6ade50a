package app.controller;

import app.crypto.Cipher;
import app.error.ProtocolException;
import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.manager.ManagerFactory;
import app.menu.model.ItemDescriptor;
import app.menu.model.ListManager;
import app.synevel.ExtendedRecord;
import app.reply.AnswerOptions;
import app.reply.SynevelState;
import event.EventInfo;

/**
 * A state that starts a synevel selected from the menu.
 */

public class MenuStartSynevelState implements Step2 {
	private final ManagerFactory context;
	private final Step2 nextState;
	private SynevelState currentState;
	private final int questionId;
	private final ListManager questionSource;
	/**
	 * Counts advance() calls. The first call on a listed synevel hands off to a sync state, and
	 * the next call (count above 1) finishes the start.
	 */
	private int callCount = 0;

	public Boolean getAcknowledged()
	{
		return Boolean.TRUE;
	}

	public MenuStartSynevelState(ManagerFactory managerFactory, Step2 nextState, Integer questionId)
	{
		this(managerFactory, nextState, questionId.intValue());
	}

	public MenuStartSynevelState(ManagerFactory managerFactory, Step2 nextState, int questionId)
	{
		this.context = managerFactory;
		this.nextState = nextState;
		this.questionId = questionId;
		this.questionSource = managerFactory.getSynevelManager();
		this.currentState = null;
	}

	/**
	 * Resumes an existing synevel state. nextState is null here, so a failure in advance() returns
	 * null.
	 */
	public MenuStartSynevelState(ManagerFactory stateManager, SynevelState formerState)
	{
		this.context = stateManager;
		this.nextState = null;
		this.questionId = formerState.getStateManager().getSynevel().getMuid();
		this.questionSource = stateManager.getSynevelManager();
		this.currentState = formerState;
	}

	/**
	 * A listed synevel takes two passes. The first unmarks it and returns a sync state that comes
	 * back here. The second marks it and re-queues its UI item. An unlisted synevel is started
	 * directly, and a resumed one is pushed to perform.
	 */
	public Step2 advance() {
		try {
			callCount++;
			if(currentState == null) {
				if(this.questionSource.isListed(questionId)) {
					ExtendedRecord m_am = this.questionSource.getQueuedSynevel(this.questionId);
					// Second pass: the synevel has been synced meanwhile
					if(callCount > 1) {
						if(m_am != null) {
							this.context.getDataAccess().getRecordLists().setEventStatus(m_am.getMuid(), true);
                            Cipher ca = ManagerFactory.createCipher(m_am, null, this.context.getKeys());
                            if(ca != null) {
                                // The old entry for this muid is removed before adding, so the
                                // queue holds one item per muid.
                                this.context.getClient().cancelNotification(m_am.getMuid());
                                this.context.getClient().submit(new ItemDescriptor(m_am, false, ca));
                            }
						}
						return this.nextState;
					}
					else {
						if(m_am != null) {
							this.context.getDataAccess().getRecordLists().setEventStatus(m_am.getMuid(), false);
						}
						// This state is handed to the sync state as the re-entry point, so the
						// following advance() runs with callCount at 2.
						return new ControllerStateSync(this.context, this, this.nextState, this, (byte) 18, new int[] { this.questionId }, -1, -1, true);
					}
				}
				else {
					this.currentState = this.questionSource.startSynevel(this.questionId, this.nextState);
				}
			}
			else {
				this.context.getSynevelManager().pushPerform(new Integer(this.questionId));
			}
			short qNum = this.currentState.getQuestionNum();
			short pqNumLoop;
			short sourceLoop;
			// -2 starts at the synevel's start question. -1 and -3 resume at the previous question
			// with the cycle's prior number. Any other value shows the current question.
			switch(qNum) {
			case -2:
				sourceLoop = this.currentState.getStateManager().getSynevel().getRevision();
				pqNumLoop = -2;
				return new SetupNewQuestionState(currentState, sourceLoop, pqNumLoop, this.currentState.getCycleState(), false, false, 0);
			case -3:
			case -1:
				sourceLoop = this.currentState.getPreviousQuestionNum();
				AnswerOptions newCycle1 = this.currentState.getCycleState();
				pqNumLoop = newCycle1.getPrevNumFor(sourceLoop);
				return new SetupNewQuestionState(currentState, sourceLoop, pqNumLoop, newCycle1, true, true, 0);
			default:
				// Ask the first question
				return new MultiScreenQuestionState(currentState, false);
			}
		} catch(Exception e) {
			// Failures are logged, not rethrown, and control moves to nextState.
			this.context.getErrorLog().handleException(new ProtocolException((short) 51, this.currentState, e, (byte) 3, new Integer(this.questionId)));
			return this.nextState;
		}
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

	public boolean isReady() {
		return false;
	}

	public boolean isRetryable() {
		return true;
	}

	public boolean needsReset() {
		return true;
	}

	public String toString()
	{
		return "ControllerStateMenuStartSynevel";
	}

	public Step2 transition(int inputCode, ControllerEvent object) {
		return this;
	}
        
        public int getResultCode() {
            return 1;
        }
        
    public void release() {
    }
    
    public EventInfo getPayload() {
        return null;
    }
     
    public Boolean getSkippable()
    {
        return null;
    }

}
