/*
 * Wraps a PreparedAnswer together with a replyable flag. A null answer is rejected with
 * IllegalStateException. The answer's key is read once at construction, so getKey keeps that
 * value.
 */
package app.reply;

public class NavigationAnswer {
	private final PreparedAnswer preparedAnswer;
	private final String key;
	private final boolean replyable;
	
	public NavigationAnswer(final PreparedAnswer prepareAnswer, boolean replyable) throws IllegalStateException {
		if (prepareAnswer == null) {
			throw new IllegalStateException("Initializing the NavigationAnswer with preparedAnswer null is not allowed.");
		}
		this.preparedAnswer = prepareAnswer;
		this.key = prepareAnswer.getKey();
		this.replyable = replyable;
	}
	
	public String getKey() {
		return key;
	}
	public PreparedAnswer getPreparedAnswer() {
		return preparedAnswer;
	}
	public boolean isReplyable() {
		return replyable;
	}
}
