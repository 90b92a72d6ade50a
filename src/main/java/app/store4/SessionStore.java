package app.store4;

import app.synevel.MasterdataPool;

public interface SessionStore {

  /**
   * Pools are addressed by an event id together with a token.
   */
  MasterdataPool getPool(long eventId, String token) throws Exception;

  void save(MasterdataPool present) throws Exception;

  /**
   * The result is bounded by limit.
   */
  MasterdataPool[] listPools(int limit) throws Exception;

  void updateTimestamp(long eventId, String label, long ts) throws Exception;

}
