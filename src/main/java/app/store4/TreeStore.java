package app.store4;

import app.synevel.ErrorRecord;

/**
 * Store of records.
 * <p>
 * The abstraction provides simple CRUD operations and a way to retrieve pages
 * of records.
 */
public interface TreeStore {

  /**
   * Records are written whole, but delete takes only the long primary key.
   */
  void insert(ErrorRecord rec) throws Exception;

  ErrorRecord[] list() throws Exception;

  ErrorRecord[] find(ErrorRecord example) throws Exception;

  /**
   * Returns at most one page of records; size sets the page length.
   */
  ErrorRecord[] getPage(int size) throws Exception;

  void update(ErrorRecord rec) throws Exception;

  void delete(long pk) throws Exception;

}
