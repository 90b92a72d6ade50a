package app.reply;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.synevel.Reply;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The cycle state of a running synevel. A masked question opens a cycle: its value goes into the
 * key slots of its mask (the 64 key slots a Reply carries), and the state of the cycle is a child
 * of the state it was opened in. The usage of the next question says which cycles it stays in
 * (withUsage). All states of one synevel share the reply cache that gathers the replies until they
 * are stored, and the previous question of each question passed.
 */
public class AnswerOptions {
	private final DataAccessManager dataAccess;
	private final EventOptions store;
	private final AnswerOptions parent;
	private final byte[][] keys = new byte[64][];
	private final long usage;
	/** The question that opened this cycle, -2 for the top level. */
	private final short currentNum;
	private short prevNum;
	private final short qCount;
	private ReplyCache replies;
	private Hashtable prevNums = new Hashtable();

	public AnswerOptions(DataAccessManager dataAccess, short currentNum, short prevNum, short qCount,
			AnswerOptions parent, byte[][] keys, long usage, EventOptions store) {
		this.dataAccess = dataAccess;
		this.currentNum = currentNum;
		this.prevNum = prevNum;
		this.qCount = qCount;
		this.parent = parent;
		if (keys != null) {
			System.arraycopy(keys, 0, this.keys, 0, keys.length);
		}
		this.usage = usage;
		this.store = store;
		if (parent != null) {
			this.replies = parent.replies;
			this.prevNums = parent.prevNums;
		} else {
			this.replies = new ReplyCache(dataAccess, store);
		}
	}

	/** Opens the cycle of the masked question qNum: payload goes into the slots of mask. */
	public AnswerOptions appendField(short qNum, short prevQNum, short qCountNorm, long mask, byte[] payload) {
		AnswerOptions child = new AnswerOptions(dataAccess, qNum, prevQNum, qCountNorm, this, keys, usage | mask, store);
		for (int i = 0; i < 64; i++) {
			if ((mask & (1L << i)) != 0) {
				child.keys[i] = payload;
			}
		}
		return child;
	}

	/** The innermost state (this one or an enclosing one) whose cycles are all in usage. */
	public AnswerOptions withUsage(long usage) {
		AnswerOptions state = this;
		while (state.parent != null && (state.usage & ~usage) != 0) {
			state = state.parent;
		}
		return state;
	}

	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/** The 64 key slots of the cycles this state is in. */
	public byte[][] getKeys() {
		return keys;
	}

	/** The keys that are set, in slot order. */
	public byte[][] getClientKeys() {
		Vector set = new Vector();
		for (int i = 0; i < 64; i++) {
			if (keys[i] != null) {
				set.addElement(keys[i]);
			}
		}
		byte[][] result = new byte[set.size()][];
		set.copyInto(result);
		return result;
	}

	public short getCurrentNum() {
		return currentNum;
	}

	public short getPrevNum() {
		return prevNum;
	}

	public void setPrevNum(short prevNum) {
		this.prevNum = prevNum;
	}

	public short getQCount() {
		return qCount;
	}

	/** The question shown before qNum in this synevel run, else the one before this cycle. */
	public short getPrevNumFor(short qNum) {
		Short prev = (Short) prevNums.get(new Short(qNum));
		return prev != null ? prev.shortValue() : prevNum;
	}

	public boolean isEmpty() {
		return prevNums.isEmpty();
	}

	/** Only the top level collects the open screens' answers when the synevel is left. */
	public boolean isCollectOnExit() {
		return parent == null;
	}

	/**
	 * The question's reply in this run: one answered again (after going back) replaces its
	 * earlier one, which the store drops on the next flush (a reply set holds one row a question).
	 */
	public void addReply(Reply reply) {
		replies.markDeleted(replies.fetchReply(reply.getQuestionNum(), keys, true));
		replies.addReply(reply);
	}

	/** The reply to question qNum under this state's keys; with load, a stored one when none is gathered. */
	public Reply findReply(short qNum, boolean load) {
		return replies.fetchReply(qNum, keys, load);
	}

	/** Writes the gathered replies to the synevel's store; true when there were any. */
	public boolean store() {
		boolean any = replies.getReplyKeys().hasMoreElements();
		replies.flush();
		return any;
	}

	/** Replies were gathered in this synevel run that are not stored yet. */
	public boolean isModified() {
		return replies.getReplyKeys().hasMoreElements();
	}
	public boolean persistReplies() {
		store();
		return true;
	}

	/** The screen step ended in this state: the questions of its replies join the history. */
	public void finish() {
		for (Enumeration e = replies.getReplyKeys(); e.hasMoreElements();) {
			Short qNum = (Short) e.nextElement();
			prevNums.put(qNum, new Short(replies.fetchReply(qNum.shortValue(), keys, false).getPartNum()));
		}
	}

	/** A fresh state of the enclosing cycle, for leaving this one backwards; null at the top level. */
	public AnswerOptions getNewCycleState() {
		if (parent == null) {
			return null;
		}
		return new AnswerOptions(dataAccess, parent.currentNum, parent.prevNum, parent.qCount, parent.parent, parent.keys,
				parent.usage, store);
	}

	/** Takes over what the left cycle gathered, so nothing of it is lost. */
	public void attachTo(AnswerOptions left) {
		this.replies = left.replies;
		this.prevNums = left.prevNums;
	}

	@Override
	public String toString() {
		return "AnswerOptions [level=" + getLevel() + ", currentNum=" + currentNum + ", prevNum=" + prevNum
				+ ", qCount=" + qCount + ", usage=" + usage + ", " + replies + "]";
	}
}
