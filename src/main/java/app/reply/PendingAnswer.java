package app.reply;

/**
 * An answer action queued while a synevel ran (a sync of type answerType for question answerId
 * and count clientKey), linked to the ones queued before it. The newest one is the head; the
 * finalized synevel hands it on as its reply target.
 */
public class PendingAnswer {
	private final PendingAnswer previous;
	private final byte answerType;
	private final int answerId;
	private final int clientKey;

	public PendingAnswer(PendingAnswer previous, byte answerType, int answerId, int clientKey) {
		this.previous = previous;
		this.answerType = answerType;
		this.answerId = answerId;
		this.clientKey = clientKey;
	}

	/** Both queues in one, the entries of newer on top of those of older. */
	public static PendingAnswer merge(PendingAnswer older, PendingAnswer newer) {
		if (newer == null) {
			return older;
		}
		if (older == null) {
			return newer;
		}
		return new PendingAnswer(merge(older, newer.previous), newer.answerType, newer.answerId, newer.clientKey);
	}

	/** The sync type the action asks for. */
	public byte getNextState() {
		return answerType;
	}

	public int getQNum() {
		return answerId;
	}

	public int getQCount() {
		return clientKey;
	}
}
