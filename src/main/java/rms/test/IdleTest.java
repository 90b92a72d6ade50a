/*
 * Supplies a test step whose run takes the record store and does nothing.
 */
package rms.test;

import app.store4.CachedRecordStore;

public class IdleTest {
  public void run(CachedRecordStore store) throws Exception {
  }
}
