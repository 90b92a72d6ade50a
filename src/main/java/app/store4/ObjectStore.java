package app.store4;

import app.synevel.ExtendedRecord;
import app.wire.Settings2;

/**
 * Manages extended records and the data and flags stored per record id.
 */
public interface ObjectStore {

  /**
   * The per-record methods take an int record id named dbOpts.
   */
  ExtendedRecord[] getRecords() throws Exception;

  void writeData(int dbOpts, byte[] data) throws Exception;

  void setFlag(int dbOpts, boolean b) throws Exception;

  void flushAll() throws Exception;

  void deleteRecord(int dbOpts) throws Exception;

  /**
   * Checks presence by id without loading the record.
   */
  boolean hasRecord(int secId) throws Exception;

  void commitAll() throws Exception;

  /**
   * Both flags take part in the count.
   */
  int count(boolean active, boolean onlyActive) throws Exception;

  Settings2 getSettings(int dbOpts) throws Exception;

  void setEnabled(int dbOpts, boolean first) throws Exception;

  /**
   * Deletion status is queried per id, separately from hasRecord.
   */
  boolean isDeleted(int dbOpts) throws Exception;

  void putRecord(ExtendedRecord record) throws Exception;
  
}
