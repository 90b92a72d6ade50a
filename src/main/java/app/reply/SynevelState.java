/*
 * Each state is built with its session, stores and parent links, runs the synevel's bytecode, and
 * seeds the question cycle from the stored header or the synevel revision if its question number
 * is still 0. Callers then move the cycle with setCycle, register nested states with addChildState
 * under a key built from the current cycle, and queue answers with addPendingAnswer. finalizeState
 * writes the cycle's replies and the header. On a commit it also finalizes the child states
 * recursively, then hands back the queued answers of the children and of this state merged
 * together.
 */
package app.reply;

import app.synevel.Synevel;
import app.synevel.ReplySet;
import app.manager.ManagerFactory;
import app.menu.model.ListManager;
import app.events3.Step2;
import app.events3.EventOptions;
import app.events3.ErrorLog;
import app.data.DataAccessManager;
import services.ServiceLocator;
import app.crypto.Cipher;
import app.mel.MainMenuRunner;
import app.error.ProtocolException;
import app.util.DataUtils;
import app.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks one synevel's question cycle (current and previous question number, both counts, answer
 * options), child states for nested movelets, and answers queued for a reply. A state with no
 * parent is top-level.
 */
public class SynevelState {
	private short _questionNum;
	private short _previousQuestionNum;
	private short _qCountNorm;
	private short _qCountAbs;

	private AnswerOptions _cycleState;
	
	/**
	 * Queued answers as a chain rebuilt on each addPendingAnswer; takePendingAnswers hands it over
	 * and empties it.
	 */
	private PendingAnswer _pendingAnswers = null;
	private Step2 _pendingState = null;
	
	private boolean _repliesEnabled = true;
	/**
	 * Turns true only after a committed write in finalizeState and is never reset, so later calls
	 * skip the write.
	 */
	private boolean _isFinalized = false;
	
	/**
	 * Child states keyed by cacheKey(), so each child is tied to the question number and client
	 * keys current when it was added. getChildState finds it only while the cycle has the same
	 * values. Adding again under an equal key replaces the earlier child, and Hashtable rejects a
	 * null child with NullPointerException.
	 */
	private final Hashtable _intermoveletChildStates = new Hashtable();
	private final ManagerFactory _session;
	private final EventOptions _store;
	private final DataAccessManager _stateManager;
	private final ErrorLog _errorHandler;
	private final ServiceLocator _monitor;
	private final boolean _isLog;
	private final Step2 _firstState;
	private final Step2 _parentStateNext;
	private final Step2 _parentStatePrev;
	private final byte _intermoveletType;
	private final SynevelState _parentSynevelState;
	private final boolean _isUpdateSynevel;

	public SynevelState(final ManagerFactory session, 
			final Step2 firstState, final Step2 parentStatePrev, final Step2 parentStateNext, 
			final EventOptions store, final DataAccessManager stateManager, 
			final ErrorLog errorHandler, final ServiceLocator monitor, 
			final byte intermoveletType, final SynevelState parentSynevelState) {
		this._session = session;
		this._store = store;
		this._stateManager = stateManager;
		this._errorHandler = errorHandler;
		this._monitor = monitor;

		store.getClient();
		this._isLog = false;
		this._firstState = firstState;
		this._parentStatePrev = parentStatePrev;
		this._parentStateNext = parentStateNext;
		this._intermoveletType = intermoveletType;
		this._parentSynevelState = parentSynevelState;

		final Synevel mv = stateManager.getSynevel();
		// Only a top-level state of a non-special synevel is an update synevel. Nested states
		// therefore write only on a committed finalize.
		_isUpdateSynevel = isTopLevel() ? !mv.isSpecial() : false;
		
		try {
			loadReplies();
			// Seeding happens only while the question number is still 0, the field's default.
			if (getQuestionNum() == 0) {
				ReplySet replySet = stateManager.getHeader();
				short revision, partNumber, qCountNorm, qCountAbs;
				if (replySet == null) {
					revision = mv.getRevision();
					// With no stored header, the cycle starts from the synevel revision, previous
					// number -2 and counts of 1.
					partNumber = -2;
					qCountNorm = 1;
					qCountAbs = 1;
				} else {
					// A stored header supplies both counts, the previous number from its part
					// number and the current number from its question number.
					qCountNorm = replySet.getQuestionCtn();
					qCountAbs = replySet.getQuestionCta();
					partNumber = replySet.getPartNumber();
					revision = replySet.getQuestionNumber();
				}
				// The new AnswerOptions receives the same previous number and normal count as the
				// cycle being set.
				setCycle(revision, partNumber, qCountNorm, qCountAbs, 
						new AnswerOptions(stateManager, (short) -2, partNumber, qCountNorm, null, null, 0L, store));
			}
		} catch (Exception e) {
			// Any exception from seeding ends construction as ProtocolException 600, which carries
			// this partly built state.
			throw new ProtocolException((short) 600, this, e);
		}
	}
	
	/**
	 * Runs the synevel bytecode, if there is any. Errors go to the error handler as code 352
	 * instead of being thrown.
	 */
	private void loadReplies() {
		final Synevel mv = _stateManager.getSynevel();
		final byte[] bytecode = mv.getExtraH();
		try {
			if (DataUtils.hasBytes(bytecode)) {
				final Cipher cipher = _session.cipherFor(mv);
				final MainMenuRunner vme = new MainMenuRunner(_session, cipher, mv, true);
				
				try {
					vme.runBytes(bytecode);
				} finally {
					// The runner's state is released in finally, so it is freed even when runBytes
					// throws; that exception then reaches the outer catch.
					vme.releaseState();
				}
			}
		} catch (final Exception e) {
			_errorHandler.handleException(new ProtocolException((short) 352, mv, e, (byte) 2));
		}
	}
	
	/**
	 * The key joins the question number and the hex of each client key with underscores. For
	 * question 5 with two keys it is 5_, then the hex of key one, _, then the hex of key two; with
	 * no keys it is just 5. The cycle state must be set first.
	 */
	private String cacheKey() {
		byte[][] cks = getCycleState().getClientKeys();
		StringBuffer sb = new StringBuffer();
		sb.append(getQuestionNum());
		for (int i = 0; i < cks.length; i++) {
			sb.append("_").append(StringUtil.bytesToHex(cks[i]));
		}
		return sb.toString();
	}

	public void setPendingState(Step2 pendingState) {
		this._pendingState = pendingState;
	}

	public void setCycle(short questionNum, short previousQuestionNum, short qCountNorm, short qCountAbs, AnswerOptions cycleState) {
		this._questionNum = questionNum;
		this._previousQuestionNum = previousQuestionNum;
		this._qCountNorm = qCountNorm;
		this._qCountAbs = qCountAbs;
		this._cycleState = cycleState;
	}
	
	public void setRepliesEnabled(boolean replyMode) {
		this._repliesEnabled = replyMode;
	}

	public EventOptions getStore() {
		return _store;
	}

	public AnswerOptions getCycleState() {
		return _cycleState;
	}

	public DataAccessManager getStateManager() {
		return _stateManager;
	}

	public ErrorLog getErrorHandler() {
		return _errorHandler;
	}

	public byte getIntermoveletType() {
		return _intermoveletType;
	}

	public Step2 getPendingState() {
		return _pendingState;
	}

	public ManagerFactory getSession() {
		return _session;
	}

	public SynevelState getParentSynevelState() {
		return _parentSynevelState;
	}

	public Step2 getParentStateNext() {
		return _parentStateNext;
	}

	public Step2 getParentStatePrev() {
		return _parentStatePrev;
	}

	public Step2 getFirstState() {
		return _firstState;
	}

	public short getPreviousQuestionNum() {
		return _previousQuestionNum;
	}

	public short getQCountAbs() {
		return _qCountAbs;
	}

	public short getQCountNorm() {
		return _qCountNorm;
	}

	public short getQuestionNum() {
		return _questionNum;
	}

	public ServiceLocator getMonitor() {
		return _monitor;
	}

	/**
	 * Stores the child under the current cycle's key. Call it before the cycle moves on, or
	 * getChildState will look under a different key.
	 */
	public void addChildState(final SynevelState intermoveletState) {
		final String cacheKey = cacheKey();
		_intermoveletChildStates.put(cacheKey, intermoveletState);
	}

	/**
	 * With replies disabled, this returns null and queued answers stay. An uncommitted call may
	 * write again later; a committed one writes at most once. Failures become error 208 with the
	 * synevel id.
	 */
	public PendingAnswer finalizeState(boolean committed) {
		PendingAnswer pendingReplies = null;
		
		try {
			if (_repliesEnabled) {
				// A non-update state writes only on commit. An update state also writes on
				// uncommitted calls, once per call, until a commit finalizes it.
				if ((false == _isFinalized) && (_isUpdateSynevel || committed)) {
					boolean persisted = getCycleState().persistReplies();
					if (_isLog && !persisted) {
						throw new IllegalStateException("_cycleState.persistReplies() failed!");
					}
					// The replies are persisted before the header is updated and the store is
					// closed, so the header is written after the answers it counts.
					_stateManager.updateHeader(_questionNum, _qCountNorm, _qCountAbs, _previousQuestionNum, committed);
					_stateManager.close();
					
					if (committed) {
						final ListManager cbl = _session.getSynevelManager();
						final Synevel mv = _stateManager.getSynevel();
						final Enumeration tableBuffProfiles = _intermoveletChildStates.elements();
						while (tableBuffProfiles.hasMoreElements()) {
							SynevelState tbp = (SynevelState) tableBuffProfiles.nextElement();
							// Every child is finalized as committed, and its answers are merged
							// before this state's own answers are added below.
							pendingReplies = PendingAnswer.merge(pendingReplies, tbp.finalizeState(true));
						}
						// The table is emptied once its children are finalized, so a later commit
						// cannot finalize them again.
						_intermoveletChildStates.clear();
						if (false == mv.isCompact()) {
							// Only non-compact synevels are removed from the manager after a
							// commit.
							cbl.removeSynevel(mv.getMuid());
						}
						_isFinalized = true;
					}
				}
				// Checked case by case: a commit either finds _isFinalized already true or sets it
				// above, and an uncommitted call passes on !committed. So whenever replies are
				// enabled, queued answers are taken here.
				if ((_isFinalized || !committed)) {
					pendingReplies = PendingAnswer.merge(pendingReplies, takePendingAnswers());
				}
			}
			return pendingReplies;
		} catch (Exception e) {
			throw new ProtocolException((short) 208, toString(), e, 
					(byte) 3, new Integer(_stateManager.getSynevel().getMuid()));
		}
	}
	
	@Override
	public String toString() {
		return new StringBuffer()
				.append("SynevelState [_cycleState=").append(_cycleState)
				.append(", _intermoveletChildStates=").append(_intermoveletChildStates)
				.append(", _intermoveletType=").append(_intermoveletType)
				.append(", _isFinalized=").append(_isFinalized)
				.append(", _isLog=").append(_isLog)
				.append(", _parentSynevelState=").append(_parentSynevelState != null)
				.append(", _parentStateNext=").append(_parentStateNext)
				.append(", _parentStatePrev=").append(_parentStatePrev)
				.append(", _previousQuestionNum=").append(_previousQuestionNum)
				.append(", _qCountAbs=").append(_qCountAbs)
				.append(", _qCountNorm=").append(_qCountNorm)
				.append(", _questionNum=").append(_questionNum)
				.append(", _updateSynevel=").append(_isUpdateSynevel)
				.append("]").toString();
	}

	/**
	 * Returns the child stored under the current cycle's key, or null if none was added for it.
	 */
	public SynevelState getChildState() {
		String cacheKey = cacheKey();
		return (SynevelState) _intermoveletChildStates.get(cacheKey);
	}
	
	
	public boolean isLog() {
		return _isLog;
	}

	public boolean isTopLevel() {
		return (_parentSynevelState == null);
	}

	public boolean isUpdateSynevel() {
		return this._isUpdateSynevel;
	}

	/**
	 * Hands over the queued chain and clears it, so each queued answer is returned once.
	 */
	public PendingAnswer takePendingAnswers() {
		PendingAnswer pendingReplies = _pendingAnswers;
		_pendingAnswers = null;
		return pendingReplies;
	}
	public void addPendingAnswer(byte answerType, int answerId, int clientKey) {
		// Answer types of 0 or below are ignored; byte values 128 to 255 read as negative, so they
		// are ignored too. Each kept answer builds a new PendingAnswer from the current chain and
		// the given values.
		if (answerType > 0) {
			_pendingAnswers = new PendingAnswer(_pendingAnswers, answerType, answerId, clientKey);
		}
	}
}
