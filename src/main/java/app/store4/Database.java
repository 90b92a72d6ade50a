package app.store4;

import app.synevel.CodeLabel;
import app.synevel.MasterdataCBO;
import app.synevel.SessionRecord;
import dradavex.DradaVex;
import dradavex.ResultOptions;

/**
 * Persistence for sessions, masterdata and code labels.
 */
public interface Database {

  void deleteAll() throws Exception;

  /**
   * Sessions, masterdata and locks are addressed by the same pair of a long id and a string label,
   * so both parts must match.
   */
  Object query(long eventId, String label, DradaVex filter, ResultOptions opts) throws Exception;

  void compact() throws Exception;

  SessionRecord getSession(long id, String label) throws Exception;

  void putSession(SessionRecord rec) throws Exception;

  /**
   * Returns only the ids; records are then fetched with getSession.
   */
  long[] listIds() throws Exception;

  MasterdataCBO getMasterdata(long id, String label) throws Exception;

  void saveSession(SessionRecord session) throws Exception;

  void flush() throws Exception;

  SessionRecord[] listSessions(boolean includeInactive) throws Exception;

  CodeLabel getCodeLabel(int labelID) throws Exception;

  void deleteSession(long id, String label) throws Exception;

  void putLabel(CodeLabel label) throws Exception;

  void putMasterdata(MasterdataCBO e) throws Exception;

  /**
   * Declares no checked exception, unlike the other members.
   */
  boolean isOpen();

  void deleteLabel(CodeLabel entry) throws Exception;

  /**
   * Locks are taken per id and label; unlockRecord takes the same pair.
   */
  void lockRecord(long id, String label) throws Exception;

  void unlockRecord(long id, String label) throws Exception;

  void reset() throws Exception;

}
