package app.store4;

import app.synevel.CodeLabel;
import app.synevel.MasterdataCBO;
import app.synevel.SessionRecord;
import dradavex.DradaVex;
import dradavex.ResultOptions;

/**
 * Persistence for master-data pools, their acknowledgements (sessions) and code labels.
 */
public interface Database {

  void clear() throws Exception;

  /**
   * Sessions, masterdata and locks are addressed by the same pair of a long id and a string label,
   * so both parts must match.
   */
  Object query(long poolId, String poolGroup, DradaVex filter, ResultOptions opts) throws Exception;

  void beginTransaction() throws Exception;

  /** Marks the open transaction successful and ends it. */
  void commit() throws Exception;

  /** Ends the open transaction; without a commit before, its changes are rolled back. */
  void endTransaction() throws Exception;

  boolean supportsTransactions();

  SessionRecord getAck(long poolId, String poolGroup) throws Exception;

  void insertAck(SessionRecord ack) throws Exception;

  void updateAck(SessionRecord ack) throws Exception;

  void deleteAck(long poolId, String poolGroup) throws Exception;

  SessionRecord[] listAcks(boolean needsAck) throws Exception;

  /**
   * Returns only the ids; records are then fetched with getAck.
   */
  long[] listPoolIds() throws Exception;

  MasterdataCBO getMasterdata(long poolId, String key) throws Exception;

  void insertMasterdata(MasterdataCBO value) throws Exception;

  void deleteMasterdata(long poolId, String key) throws Exception;

  void deleteMasterdataGroup(long poolId, String poolGroup) throws Exception;

  CodeLabel getInfo(int id) throws Exception;

  void insertInfo(CodeLabel info) throws Exception;

  void updateInfo(CodeLabel info) throws Exception;

  /**
   * Declares no checked exception, unlike the other members.
   */
  boolean isOpen();

}
