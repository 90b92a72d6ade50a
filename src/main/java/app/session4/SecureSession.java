package app.session4;

import app.bus.EventBus;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.links.DocumentBase;
import app.manager.ManagerFactory;
import app.synevel.Question;
import app.quiz.model.QuizExtended;
import app.reply.AnswerOptions;
import app.form3.FormAttributes;

public class SecureSession extends DocumentBase implements QuizExtended {

    public SecureSession(int replyId, boolean active, ManagerFactory ManagerFactory,
                         EventOptions DateFormat, AnswerOptions FilterOptions,
                         Question StoredQuestion, DataAccessManager DataAccessManager,
                         EventBus eventBus) {
        super(replyId, active, ManagerFactory, DateFormat, FilterOptions, StoredQuestion,
                DataAccessManager, eventBus);
    }

    @Override
    public boolean isActive() {

        // Short-circuits, so the settings are only consulted once the platform's auth is valid.
        return environment.getPlatform().getProfile().isValid() && settings.isVerbose();
    }

    /**
     * The document's password: the first answer's setting 1. Returns the lookup result as is; the
     * method adds no formatting or fallback of its own.
     */
    @Override
    public String getPassword() {

        return FormAttributes.lookupValueBeforeMark(1, answerLookup.getSecondaryAt(0), replacementMap);
    }
}
