/*
 * Question entry built on BaseEntry that also answers the QuizSettings queries for a full-text
 * field. getReplyArray collects replies by walking the answer lookup. Reply and answer changes go
 * to the base class's processing methods. Most settings forward to inherited getters, and several
 * of them read the first answer, at index 0.
 */
package app.ui;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.form3.FormAttributes;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizSettings;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.util.StringUtil;
import app.bus.EventBus;
import field.BaseEntry;

import java.util.Enumeration;
import java.util.Vector;

public class SelectionModel extends BaseEntry implements QuizSettings {
    
    public SelectionModel(int index, boolean multiScreen, ManagerFactory environment, EventOptions eventOptions, AnswerOptions answerOptions, Question question, DataAccessManager dataAccess, EventBus eventBus) {
        super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccess, eventBus);
    }

    @Override
    protected void initializeAnswers() {
        
    }

    @Override
    public PreparedReply[] getReplyArray() {
        Vector vector = new Vector();
        Enumeration enumeration = answerLookup.enumerateEntries();
        // The loop ends only when the enumeration runs out of entries.
        do {
            if(!enumeration.hasMoreElements())
                break;
            PreparedAnswer answer = (PreparedAnswer)enumeration.nextElement();
            // An answer is kept if its text is not blank, or if it is blank but changed or
            // touched; blank answers that are neither are dropped.
            if(!StringUtil.isBlank(answer.getReplyText()))
                vector.addElement(answer);
            else if(answer.isChanged() || answer.isTouched())
                vector.addElement(answer);
        } while(true);
        // Keep at least the first reply, cleared, when nothing was entered
        if(vector.size() == 0 && answerLookup.getAllEntries().length > 0) {
            // Example: three blank, untouched answers leave the vector empty, so the first sorted
            // entry is cleared and returned alone. With no entries at all, the result is empty.
            PreparedReply reply = answerLookup.getSortedEntries()[0];
            reply.setReplyText("");
            vector.addElement(reply);
        }
        return PreparedReply.toArray(vector);
    }

    @Override
    public PreparedAnswer[][] getGroupAnswers(Enumeration enumeration) {
        return groupAnswersEnum(enumeration);
    }

    @Override
    public void prepareScreen() {
        
    }

    @Override
    public void applyReplyChange(PreparedReply reply) {
        processReply(reply);
    }

    public boolean isLoaded() {
        return false;
    }

    @Override
    public void resetState() {
        setAllFlags(true, true);
    }

    @Override
    public boolean isAnswerable() {
        // True once at least one answer exists; isFieldBound returns this same value.
        return getAnswerCount() > 0;
    }

    @Override
    public Object getSelectedItem() {
        return getAnswerTextConcat();
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public PreparedAnswer getCurrentAnswer() {
        return super.getCurrentAnswer();
    }

    @Override
    public byte getFieldType()  {
        // The type comes from the first answer's secondary value, which isCompact also reads.
        return FormAttributes.resolveStyleByte(answerLookup.getSecondaryAt(0));
    }

    @Override
    public int getMaxLength() {
        // Allows 1023 characters per answer. For example, 3 answers give 3069, and zero answers
        // give 0.
        return getAnswerCount() * 1023;
    }

    @Override
    public void applyAnswerReply(PreparedAnswer answer, PreparedReply reply) {
        applyAnswerState(answer, reply);
    }

    @Override
    public boolean isSelectionPending() {
        return true;
    }

    @Override
    public void handleAnswerError(short answerId, String clientKey) throws Exception {
        // Exceptions from removeAnswer are not caught here and reach the caller, as the throws
        // clause allows.
        removeAnswer(answerId, clientKey);
    }

    @Override
    public boolean isReplyLoaded(app.form4.AnswerRecord reply, PreparedAnswer answer) {
        // Only the record decides the result; the answer argument is not used.
        return isNotMatching(reply);
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    protected PreparedReply createAnswerReply(AnswerRecord record) {
        return createReply(record);
    }

    @Override
    protected void loadAnswerDefs(AnswerRecord records[]) {
        addAnswers(records);
    }

    // QuizSettings: the text field of the full-text screen over the question's first answer.

    /** The field holds the replies' texts. */
    @Override
    public String getEntryText() {
        return getFullName();
    }

    @Override
    public String getEntryKey() {
        return getKeyName();
    }

    @Override
    public byte getEventId() {
        // The event id is read from the first item, like the alignment and padding below.
        return getItemEventId(0);
    }

    @Override
    public Canvas2 getTextStyle() {
        return getStyle();
    }

    /**
     * Returns the same style object as getTextStyle.
     */
    @Override
    public Canvas2 getCanvas() {
        return getStyle();
    }

    @Override
    public ValueSource getSource() {
        return getFont();
    }

    /**
     * The field takes the model's text and settings whenever the screen shows it (an answer to
     * hold the text), so a question answered before is shown with its text again.
     */
    @Override
    public boolean isFieldBound() {
        return isAnswerable();
    }

    @Override
    public boolean isTextWatched() {
        return isValid();
    }

    @Override
    public boolean isSecure() {
        return isValidated();
    }

    @Override
    public Color2 getFormatter() {
        return getFirstNode();
    }

    @Override
    public byte getAlignment() {
        return getAlign(0);
    }

    @Override
    public Color2 getHintStyle() {
        return getFirstItem();
    }

    @Override
    public Color2 getTextColor() {
        return getFirstChild();
    }

    @Override
    public Color2 getLineColor() {
        // Returns the same value as getHintStyle, both coming from getFirstItem.
        return getFirstItem();
    }

    @Override
    public Border getFrame() {
        return getState();
    }

    @Override
    public byte getPadding() {
        return getFirstFlag();
    }

    @Override
    public String getSubtitleText() {
        return getFirstText();
    }

    @Override
    public String getFooter() {
        return getTrailer();
    }

    @Override
    public byte getModeCode() {
        return getMode();
    }

    @Override
    public boolean isCompact() {
        return FormAttributes.isCompactAnswer(answerLookup.getSecondaryAt(0));
    }

    @Override
    public boolean isOpen() {
        return isAvailable();
    }

    @Override
    public boolean isAutoAdvance() {
        return isJumpEnabled();
    }

    @Override
    public boolean isShowHints() {
        // Hints are shown only when the question's hint text is not blank.
        return !StringUtil.isBlank(question.getHint());
    }

    /** The text is sent once the field is left, so no time limit and no retries apply. */
    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public byte getRetries() {
        return 0;
    }
}
