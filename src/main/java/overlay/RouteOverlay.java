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

public class RouteOverlay extends AbstractSession implements QuizQuestion {

    public RouteOverlay(final int ctxtId, final boolean packed, final ManagerFactory man, final EventOptions store, final AnswerOptions table, final Question req, final DataAccessManager repo, final EventBus bus) {
        super(ctxtId, packed, man, store, table, req, repo, bus);
    }

    @Override
    public String getLabelLocation() {
        // Only the first prepared answer is consulted. No answers, or a blank first text, fall
        // back to the translated label-location string.
        final PreparedAnswer[] replies = answerLookup.getSortedEntries();
        if (replies.length > 0) {
            final PreparedAnswer first = replies[0];
            final String text = first.getAnswerText();
            if (!StringUtil.isBlank(text)) {
                // Placeholders in the answer text are substituted from replacementMap before the
                // text is returned.
                return StringUtil.replaceWithMap(replacementMap, text);
            }
        }
        return locales.getInstance().translate("label-location");
    }

    @Override
    public Object getSelectedItem() {
        return getReplyOrValue();
    }

    @Override
    public short getTypeCode() {
        return flags.getDefaultFlags();
    }

    @Override
    public boolean isReplyLoaded(final AnswerRecord holder, final PreparedAnswer ans) {
        // The prepared answer is ignored. The result depends on the holder alone.
        return isNotMatching(holder);
    }

}
