package app.model6;

import android.graphics.BitmapFactory;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.synevel.Question;
import app.quiz.model.QuizAnswer;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.session3.AbstractSession;

/**
 * Session that hands AbstractSession's reply or value out as the quiz answer.
 */
public class SessionImpl extends AbstractSession implements QuizAnswer {

	public SessionImpl(int slot, boolean native_, ManagerFactory managerFactory, EventOptions interactionOpts,
			AnswerOptions answerOptions, Question scheduledQuestion, DataAccessManager dataAccessManager,
			EventBus eventBus) {
		super(slot, native_, managerFactory, interactionOpts, answerOptions, scheduledQuestion,
				dataAccessManager, eventBus);
	}

	public Object getAnswer() {
		return getReplyOrValue();
	}

	/** 10 takes a photo, 33 picks a stored image. */
	public byte getScreenType() {
		return isKnownKey;
	}

	public byte getAnswerCode() {
		return getAnswerTypeAt(0);
	}

	/** The photo's bytes as the answer holds them. */
	public byte[] getImageData() {
		return getAnswerBytesAt(0);
	}

	public byte[] getPayload() {
		return getImageData();
	}

	/** The photo, or null while the answer holds none. */
	public Object getImage() {
		byte[] data = getImageData();
		return data != null && data.length > 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}

	/** The file the photo was taken to: the answer's reply text. */
	public String getImagePath() {
		PreparedAnswer answer = answerLookup.getSecondaryAt(0);
		return answer != null ? answer.getReplyText() : null;
	}

	/** Without a photo yet, the camera opens with the screen. */
	public boolean isAutoCapture() {
		return !hasAnswer(0);
	}

	public boolean isAnswered() {
		return hasAnswer(0);
	}

	public boolean isHidden() {
		return !visibleFlag;
	}

	public Border getBorder() {
		return getMargins();
	}

	public String getDescription() {
		return question.getTitle();
	}

	@Override
	public boolean isReplyLoaded(AnswerRecord currentAnswerRecord, PreparedAnswer leastVisibleIndex) {
		return true;
	}
}
