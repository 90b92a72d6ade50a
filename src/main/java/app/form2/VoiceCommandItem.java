/*
 * Adapts a question's answers to the QuizHint list interface on top of ScreenBase. Only the
 * question text, item count and item text come from inherited state, read at each call; every
 * other per-item query returns a fixed value or a string built from the index, so all styling is
 * the same for every item.
 */
package app.form2;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.manager.AppEnvironment;
import app.model2.Border;
import app.model2.Color2;
import app.quiz.model.QuizHint;
import app.reply.AnswerOptions;
import app.state.ScreenBase;
import app.synevel.Question;

/**
 * The message question's model (type 0): one item per answer, showing the answer's text, with
 * constant styling. Every item is a text item (type 0).
 */
public class VoiceCommandItem extends ScreenBase implements QuizHint {

    public VoiceCommandItem(int index, boolean multiScreen, AppEnvironment environment, EventOptions eventOptions,
                            AnswerOptions answerOptions, Question question, DataAccessManager dataAccess, EventBus eventBus) {
        // Passes every argument to the ScreenBase constructor unchanged and keeps no state of its
        // own.
        super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccess, eventBus);
    }

    public Color2 getFontStyle(int index)
    {
        return Color2.OPAQUE_DEFAULT;
    }

    public Color2 getTitleColor(int index)
    {
        return Color2.OPAQUE_DEFAULT;
    }

    /** The question's text, shown above the items. */
    public String getQuestionText()
    {
        // Reads the question field inherited from the base class, so the text follows whatever
        // Question it holds at call time.
        return question.getText();
    }

    public int getListItemCount()
    {
        // The count comes from the inherited getAnswerCount, the same source of answers that
        // getText reads by index.
        return getAnswerCount();
    }

    public String getText(int index)
    {
        return getAnswerText(index);
    }

    public byte getCornerStyle(int index)
    {
        return 0;
    }

    public byte getItemAlign(int index)
    {
        return 1;
    }

    public Border getListItemMargins(int index)
    {
        return Border.MEDIUM;
    }

    public byte getAlignment(int index)
    {
        return 0;
    }

    public Object getIcon(int index)
    {
        return null;
    }

    public String getTitle(int index)
    {
        // Index 2 gives "voiceCommand2"; the title does not use the answer text.
        return "voiceCommand" + index;
    }

    /**
     * Every item reports invisible.
     */
    public boolean isVisible(int index)
    {
        return false;
    }

    public Border getListItemPadding(int index)
    {
        return Border.NONE;
    }

    /**
     * Returns a plain int, not a Color2 as getFontStyle does.
     */
    public int getBackgroundColor(int index)
    {
        return 0;
    }

    public byte getMaxLines() {
        return 0;
    }

    public byte getMarkerType(int index) {
        return 0;
    }

    public byte getIconAlign(int index) {
        return 0;
    }

    public int getListItemType(int index) {
        return 0;
    }

    public int getCount(int index) {
        return 0;
    }

    public boolean isBackgroundEnabled(int index) {
        return false;
    }

    /**
     * Returns -1: no item to scroll to.
     */
    public int getListScrollIndex()
    {
        return -1;
    }
}
