/*
 * Adapts the answer-group model to the QuizBlock, AnswerSource and SelectionListener interfaces:
 * the constructor passes its arguments unchanged to AnswerGroupModel, and each interface or hook
 * method forwards to an inherited helper such as addAnswers, createReply, processReply or
 * removeAnswer. The state queries return constants, and the image-screen accessors read per-answer
 * bytes, layout kind, alignment and label colour by index.
 */
package session;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.model2.Color2;
import app.model4.AnswerSource;
import app.model4.SelectionListener;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizBlock;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;

import app.bus.EventBus;

import field.AnswerGroupModel;

import java.util.Enumeration;

public class BasicSession extends AnswerGroupModel
implements QuizBlock, AnswerSource, SelectionListener {
    
    /**
     * These flags do not depend on the answers held: always active and editable, never loaded,
     * submitted, read-only or nested.
     */
    public boolean isCycleActive() {
        return true;
    }
    
    public boolean isLoaded() {
        return false;
    }
    
    @Override
    public boolean isSubmitted() {
        return false;
    }
    
    /**
     * Answer definitions are added as given, with no filtering or ordering here.
     */
    @Override
    protected void loadAnswerDefs(AnswerRecord[] adefs) {
        addAnswers(adefs);
    }
    
    @Override
    protected PreparedReply createAnswerReply(AnswerRecord adef) {
        return createReply(adef);
    }
    
    /**
     * Empty override: this class adds no initialisation of its own.
     */
    @Override
    protected void initializeAnswers() { }
    
    public BasicSession(int blockId, boolean newBlock,
            ManagerFactory mf, EventOptions evOptions,
            AnswerOptions ao,Question question,
            DataAccessManager dm, EventBus eventBus) {
        super(blockId, newBlock,mf,evOptions,ao,question,dm,eventBus);

     }
    @Override
    public void applyReplyChange(PreparedReply reply) {
        processReply(reply);
    }
    @Override
    public void resetState() {
        setAllFlags(true, false);
    }
    /**
     * Empty: this session does nothing of its own when the screen is prepared.
     */
    @Override
    public void prepareScreen() {
        
    }
    @Override
    public void applyAnswerReply(PreparedAnswer pa, PreparedReply pr) {
        applyAnswerState(pa, pr);
    }
    @Override
    public PreparedAnswer getCurrentAnswer() {
        return super.getCurrentAnswer();
    }
    public boolean isReadOnly() {
        return false;
    }
    /**
     * Forwards to removeAnswer; any exception it raises propagates to the caller.
     */
    @Override
    public void handleAnswerError(short code, String name) throws Exception {
        removeAnswer(code,name);
    }
    @Override
    public PreparedAnswer[][] getGroupAnswers(Enumeration groups) {
        return groupAnswersEnum(groups);
    }
    @Override
    public PreparedReply[] getReplyArray() {
        return super.getReplyArray();
    }
    public boolean isEditable() {
        return true;
    }
    public boolean isNested() {
        return false;
    }

    // The image screen's items: one per answer, its picture placed by the answer's layout mode
    // (2 above, 3 left of, 4 right of the text, else below); its text, type, spacings and
    // the scroll position are ScreenBase's.

    public byte[] getImageData(int index) {
        // The index selects an answer; getImagePosition's byte for the same index gives the layout
        // mode described above.
        return getAnswerBytesAt(index);
    }

    public byte getImagePosition(int index) {
        return getAnswerKindAt(index);
    }

    public byte getTextAlign(int index) {
        return getAlign(index);
    }

    public Color2 getTextStyle(int index) {
        return getLabelColor(index);
    }


}
