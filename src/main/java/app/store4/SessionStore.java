package app.store4;

import app.synevel.MasterdataPool;

/**
 * The client master-data updates waiting for upload (table MasterdataClientUpdate).
 */
public interface SessionStore {

  /**
   * The newest update of a record, addressed by pool id and key.
   */
  MasterdataPool getLatest(long poolId, String key) throws Exception;

  void insert(MasterdataPool data) throws Exception;

  /**
   * The newest updates, at most limit of them.
   */
  MasterdataPool[] listLatest(int limit) throws Exception;

  void delete(long poolId, String key, long changeTime) throws Exception;

}
