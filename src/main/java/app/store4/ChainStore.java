package app.store4;

import app.synevel.Synevel;
import app.synevel.Question;

/**
 * One stored synevel and its questions (tables Synevel and Question).
 */
public interface ChainStore {

  Synevel getSynevel() throws Exception;

  /**
   * Writes the synevel's count, filter value, flag and data; id and key stay.
   */
  void modifySynevel(Synevel synevel) throws Exception;

  /**
   * Stores the key (ackTimestamp) the synevel was received with.
   */
  void updateAckTimestamp(int synevelUID, long timestamp) throws Exception;

  Question getQuestion(short questionNumber) throws Exception;

  void addQuestion(Question question) throws Exception;

  /**
   * Stores the question in place of a stored one with the same number.
   */
  void replaceQuestion(Question question) throws Exception;

  void close() throws Exception;
}
