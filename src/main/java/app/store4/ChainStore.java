package app.store4;

import app.synevel.Synevel;
import app.synevel.Question;

/**
 * Access to a stored synevel and its questions.
 *
 * <p>Methods throw {@link Exception} to signal failures while accessing or
 * modifying the underlying store.</p>
 */
public interface ChainStore {

  /**
   * A single synevel is held per store, while questions are kept per short entry id.
   */
  Synevel getSynevel() throws Exception;

  Question getQuestion(short entryId) throws Exception;

  void putSynevel(Synevel idx) throws Exception;

  void putQuestion(Question entry) throws Exception;

  void clear() throws Exception;

  /**
   * Takes an int slot together with a long value.
   */
  void setTimestamp(int ts, long value) throws Exception;

  void removeQuestion(Question entry) throws Exception;

}
