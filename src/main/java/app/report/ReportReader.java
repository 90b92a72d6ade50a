/*
 * Handles replies of kind 31 on top of WebappHandler and sets mode to 0 at construction.
 * getGroupAnswers parses rows of only that type, and id turns the text of the kind-31 reply into
 * an integer.
 */
package app.report;

import app.data.DataAccessManager;
import app.bus.EventBus;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.synevel.Question;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.webapp.WebappHandler;

import java.util.Enumeration;

public class ReportReader extends WebappHandler {

    public ReportReader(int id, boolean flag, ManagerFactory environment, EventOptions options, AnswerOptions answerOptions, Question question, DataAccessManager dataAccess, EventBus eventBus) {
        super(id, flag, environment, options, answerOptions, question, dataAccess, eventBus);
        mode = 0;
    }

    @Override
    public PreparedAnswer[][] getGroupAnswers(final Enumeration listing) {
        return parseRowsOfTypes(listing, new short[]{31});
    }

    /**
     * Returns 0 when there is no kind-31 reply or its text is not a decimal int, including null
     * text. For example, "42" gives 42 and "4x" gives 0, so a stored 0 cannot be told apart from a
     * failure.
     */
    public int id() {
        final PreparedReply placemark = answerLookup.findByKind((byte) 31);
        if (placemark != null) {
            try {
                return Integer.parseInt(placemark.getReplyText());
            } catch (final NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }
}
