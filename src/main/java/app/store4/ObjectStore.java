package app.store4;

import app.synevel.ExtendedRecord;
import app.wire.Settings2;

/**
 * Manages extended records and the data and flags stored per record id.
 */
public interface ObjectStore {

  /**
   * The per-record methods take an int record id.
   */
  ExtendedRecord[] getAllEvents() throws Exception;

  void storeData(int recordId, byte[] data) throws Exception;

  void setEventFlag(int recordId, boolean b) throws Exception;

  void clearEvents() throws Exception;

  void deleteEvent(int recordId) throws Exception;

  /**
   * Checks presence by id without loading the record.
   */
  boolean eventExists(int recordId) throws Exception;

  void clearSession() throws Exception;

  /**
   * Both flags take part in the count.
   */
  int addEvent(boolean active, boolean onlyActive) throws Exception;

  Settings2 getEvent(int recordId) throws Exception;

  void setEventStatus(int recordId, boolean first) throws Exception;

  /**
   * Deletion status is queried per id, separately from eventExists.
   */
  boolean isPending(int recordId) throws Exception;

  void saveEvent(ExtendedRecord record) throws Exception;
  
}
