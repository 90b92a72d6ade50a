package app.store4;

import app.synevel.StoredMelVariable;

/**
 * Storage of named elements.
 *
 * <p>Implementations provide reading, writing and enumeration over stored
 * elements.</p>
 */
public interface FileStore {

  /**
   * Elements are addressed by name here, while save takes the element itself.
   */
  StoredMelVariable open(String name) throws Exception;

  String[] list(String s) throws Exception;

  void save(StoredMelVariable saved) throws Exception;

  void delete(String string) throws Exception;

  /**
   * Declares Exception like every other member, so callers must handle any checked failure.
   */
  void flush() throws Exception;

}
