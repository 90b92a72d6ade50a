package app.session3;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.synevel.Question;
import app.util.StringUtil;
import field.AnswerGroupModel;

/**
 * Base of the models whose screen takes one value from outside the form (a photo, a location, a
 * scanned code): the value comes in as a reply to the question's answer.
 */
public abstract class AbstractSession extends AnswerGroupModel {

    public AbstractSession(int index, boolean multiScreen, ManagerFactory factory, EventOptions eventOptions,
                           AnswerOptions options, Question question, DataAccessManager dataAccess, EventBus eventBus) {
        super(index, multiScreen, factory, eventOptions, options, question, dataAccess, eventBus);
    }

    /** Whether the reply brings another value than its answer holds. */
    protected boolean isNotMatching(AnswerRecord reply) {
        PreparedAnswer answer = answerLookup.findByKey(reply.getKey());
        return answer == null || !StringUtil.equalsNullSafe(answer.getReplyText(), reply.getReplyText());
    }
}
