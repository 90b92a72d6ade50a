package app.repo;

import app.form.Reply;
import app.form.ReplySet;

/**
 * One stored reply set of a version 14 store with its replies.
 */
public interface ReplySource {
    Reply[] getQuestions() throws Exception;

    ReplySet getReply() throws Exception;
}
