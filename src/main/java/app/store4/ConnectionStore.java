package app.store4;

import app.synevel.Reply;
import app.synevel.ReplySet;

/**
 * Interface that exposes a reply set and its replies.
 *
 * <p>Methods throw {@link Exception} to indicate failures when
 * interacting with the persistence layer.</p>
 */
public interface ConnectionStore {

  /**
   * Replies are filtered either by question number alone or together with an event id and a
   * byte-array path.
   */
  Reply[] getReplies() throws Exception;

  ReplySet getReplySet() throws Exception;

  Reply addReply(Reply entry) throws Exception;

  public Reply[] getRepliesByQuestion(short questionNumber) throws Exception ;

  public void setReplySet(ReplySet min) throws Exception ;

  void reset() throws Exception;

  void removeReply(Reply entry) throws Exception;

  /**
   * folderRef is an array of byte arrays, one per path element.
   */
  public Reply[] getRepliesBy(short qRef, long eventId, byte[][] folderRef) throws Exception;

  /**
   * Declares no checked exception, unlike the other calls.
   */
  boolean hasReply(Reply entry);

  Reply[] getRepliesFor(long id, byte[][] path, short questionNumber) throws Exception;

}
