package app.session4;

import app.bus.EventBus;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.links.DocumentBase;
import app.manager.ManagerFactory;
import app.synevel.Question;
import app.quiz.model.QuizExtended;
import app.reply.AnswerOptions;
import app.text.TextTools;

public class SecureSession extends DocumentBase implements QuizExtended {

    public SecureSession(int replyId, boolean active, ManagerFactory ManagerFactory,
                         EventOptions DateFormat, AnswerOptions FilterOptions,
                         Question StoredQuestion, DataAccessManager DataAccessManager,
                         EventBus eventBus) {
        super(replyId, active, ManagerFactory, DateFormat, FilterOptions, StoredQuestion,
                DataAccessManager, eventBus);
    }

    @Override
    public boolean isModified2() {

        // Short-circuits, so flags is only consulted once the current locale reports it is loaded.
        return locales.current().isLoaded() && flags.isEnabled();
    }

    /**
     * Returns the lookup result as is; the method adds no formatting or fallback of its own.
     */
    @Override
    public String toDisplayString() {

        final String value = TextTools.lookupValueBeforeMark(1, answerLookup.getSecondaryAt(0), formAttributes);
        return value;
    }
}
