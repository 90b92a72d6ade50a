package app.session3;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.synevel.Question;
import app.form3.FormAttributes;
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

    // The one answer the outside value goes into (the first of the list), as the capture views
    // read it.

    public short getKey() {
        PreparedAnswer answer = answerLookup.getSecondaryAt(0);
        return answer != null ? answer.getAnswerId() : -1;
    }

    public String getIdentifier() {
        PreparedAnswer answer = answerLookup.getSecondaryAt(0);
        return answer != null ? answer.getClientKey() : null;
    }

    /** The screen takes a new value while it takes input and its answer is not read-only. */
    public boolean isEditable() {
        return requestFlag && isAnswerEnabled(0);
    }

    /** Alone on its page, the screen goes on with the value; otherwise it reports a change. */
    public boolean isAutoForward() {
        return !multiScreen;
    }

    public int getForwardTarget() {
        return index;
    }

    /** The change event the value is reported with: the answer's attribute type. */
    public byte getEventType() {
        return getAnswerTypeAt(0);
    }

    public String getScreenText() {
        return question.getText();
    }

    public Border getMargins() {
        return getAnswerHorDims(0);
    }

    public Border getPadding() {
        return getAnswerPadding(0);
    }

    /** Part n of the answer's settings; a "Y"/"N" part is a flag. */
    public Object getAttribute(int n) {
        String part = FormAttributes.lookupValueBeforeMark(n, answerLookup.getSecondaryAt(0), replacementMap);
        if ("Y".equalsIgnoreCase(part) || "N".equalsIgnoreCase(part)) {
            return Boolean.valueOf("Y".equalsIgnoreCase(part));
        }
        return part;
    }

    public boolean isStarted() {
        return stateTracker.isActive();
    }
}
