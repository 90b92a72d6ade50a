package app.model6;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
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

	@Override
	public Object getAnswer() {
		return getReplyOrValue();
	}

	@Override
	public boolean isReplyLoaded(AnswerRecord currentAnswerRecord, PreparedAnswer leastVisibleIndex) {
		return true;
	}
}
