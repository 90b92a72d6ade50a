package app.store4;

import app.synevel.MelVariable;

/**
 * Access to a store of variables.
 * <p>
 * Implementations expose size and simple modification operations.
 */
public interface ListStore {

  /**
   * Entries are looked up by a string key.
   */
  MelVariable getVariable(String entryKey) throws Exception;

  /**
   * isEmpty, size and getCapacity declare no checked exceptions, unlike the mutating calls.
   */
  boolean isEmpty();

  void add(MelVariable index) throws Exception;

  void clear() throws Exception;

  int size();

  void remove(MelVariable index) throws Exception;

  MelVariable update(MelVariable index) throws Exception;

  int getCapacity();

void flush() throws Exception;

}
