package app.store4;

import app.synevel.ErrorRecord;

/**
 * Store of the error records waiting for upload (table Error).
 */
public interface TreeStore {

  ErrorRecord[] readAllErrors() throws Exception;

  /**
   * The stored records that are the same error as err (code, severity, synevel, class name).
   */
  ErrorRecord[] findErrors(ErrorRecord err) throws Exception;

  void deleteError(ErrorRecord err) throws Exception;

  /**
   * The oldest records first, at most limit of them.
   */
  ErrorRecord[] readRecentErrors(int limit) throws Exception;

  void saveError(ErrorRecord err) throws Exception;

  /**
   * Deletes the records up to and including the given time, once they were sent.
   */
  void deleteErrorsBefore(long timeStamp) throws Exception;
}
