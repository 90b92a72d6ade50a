package app.store4;

import app.synevel.Reply;
import app.synevel.ReplySet;

/**
 * The reply set of one synevel run and its replies (tables ReplySynevel and ReplyQuestion).
 *
 * <p>Methods throw {@link Exception} to indicate failures when
 * interacting with the persistence layer.</p>
 */
public interface ConnectionStore {

  ReplySet getReplySet() throws Exception;

  void updateReplySet(ReplySet set) throws Exception;

  /**
   * Stores a reply and returns it in its stored form.
   */
  Reply insertQuestion(Reply questionTuple) throws Exception;

  void deleteQuestion(Reply questionTuple) throws Exception;

  /**
   * Declares no checked exception, unlike the other calls: whether the reply is a stored one.
   */
  boolean isDbQuestion(Reply questionTuple);

  Reply[] getQuestions() throws Exception;

  Reply[] getQuestionsForNumber(short questionNumber) throws Exception;

  /**
   * The replies to a question whose keys match keys under the stamp mask.
   */
  Reply[] getQuestionsMatching(short questionNumber, long stamp, byte[][] keys) throws Exception;

  /**
   * The replies whose keys match under the mask and whose count is at least minCtn.
   */
  Reply[] getQuestionsAbove(long muid, byte[][] keyValues, short minCtn) throws Exception;

  void close() throws Exception;
}
