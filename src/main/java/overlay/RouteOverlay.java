/*
 * A location question session. It takes its label from the first sorted answer's text, or from the
 * "label-location" resource. Its stored fix, styling, borders and alignment come from the first
 * answer, and it reads an update interval from that answer's setting 1. Most methods simply map
 * onto getters inherited from AbstractSession.
 */
package overlay;

import app.bus.EventBus;

import app.data.DataAccessManager;

import app.events3.EventOptions;

import app.form4.AnswerRecord;

import app.manager.ManagerFactory;

import app.synevel.Question;

import app.quiz.model.QuizQuestion;

import app.reply.AnswerOptions;

import app.reply.PreparedAnswer;

import app.session3.AbstractSession;

import app.util.StringUtil;

import app.model2.Border;

import app.model2.Color2;

public class RouteOverlay extends AbstractSession implements QuizQuestion {

    public RouteOverlay(final int index, final boolean multiScreen, final ManagerFactory environment, final EventOptions eventOptions, final AnswerOptions answerOptions, final Question question, final DataAccessManager dataAccess, final EventBus eventBus) {
        super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccess, eventBus);
    }

    @Override
    public String getLabelText() {
        final PreparedAnswer[] replies = answerLookup.getSortedEntries();
        // No answers, or a blank first answer text, fall through to the resource label.
        if (replies.length > 0) {
            final PreparedAnswer first = replies[0];
            final String text = first.getAnswerText();
            if (!StringUtil.isBlank(text)) {
                // Placeholders in the text are replaced through replacementMap before it is shown.
                return StringUtil.replaceWithMap(replacementMap, text);
            }
        }
        return environment.getResourceProvider().strip("label-location");
    }

    @Override
    public Object getSelectedItem() {
        return getReplyOrValue();
    }

    public short getTypeCode() {
        return isKnownKey;
    }

    @Override
    public boolean isReplyLoaded(final AnswerRecord holder, final PreparedAnswer ans) {
        // ans is ignored; the result depends only on the holder.
        return isNotMatching(holder);
    }


    // The location screen (LocationCaptureView): the stored fix is the first answer's reply; the
    // styles, borders and alignment are the first answer's, as for the other capture screens.

    /** The stored fix, "latitude:longitude", or null. */
    public String getName() {
        final PreparedAnswer answer = answerLookup.getSecondaryAt(0);
        return answer != null ? answer.getReplyText() : null;
    }

    public short getQuestionNumber() {
        // Narrowed to short, so ids outside the short range wrap around.
        return (short) getId();
    }

    public boolean isEnabled() {
        return isEditable();
    }

    public Border getBorder() {
        return getMargins();
    }

    public Border getInnerBorder() {
        // getInnerBorder and getPaddings both return the same padding.
        return getPadding();
    }

    public Border getPaddings() {
        return getPadding();
    }

    public byte getLevel() {
        return getAnswerKindAt(0);
    }

    public byte getKindCode() {
        return isKnownKey;
    }

    public byte getWeight() {
        return getAnswerFlagAt(0);
    }

    public byte getLabelAlignment() {
        // Label and value alignment share the single getAlign value.
        return getAlign();
    }

    public byte getValueAlignment() {
        return getAlign();
    }

    public Color2 getTitleFont() {
        // Both this and getInputFont return colors of answer 0: the label color here, the value
        // color there.
        return getLabelColor(0);
    }

    public Color2 getInputFont() {
        return getColor(0);
    }

    /** Seconds between fixes while the screen is shown: the answer's setting 1; 0 only shows the stored fix. */
    public short getUpdateInterval() {
        final Object interval = getAttribute(1);
        try {
            // Whitespace is trimmed, so " 30 " gives 30. "-5" passes through as -5. "70000"
            // overflows short, so the catch returns 0, as does any non-String value.
            return interval instanceof String ? Short.parseShort(((String) interval).trim()) : 0;
        } catch (final NumberFormatException ex) {
            return 0;
        }
    }
}
