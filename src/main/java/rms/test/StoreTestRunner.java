/*
 * Prepares the shared record store and runs the store tests on it in sequence. It closes and
 * resets the store twice, unlocks it, and adds its record, node and free counts to messages as a
 * status line. It then runs the property, record size, idle, reply set and global property tests,
 * and finally closes and resets the store again.
 */
package rms.test;

import app.events3.EventOptions;
import app.store4.CachedRecordStore;
import services.ServiceLocator;

import java.util.Vector;

public class StoreTestRunner {
  public void runTests(ServiceLocator app, EventOptions cfg, Vector messages) throws Exception {
    CachedRecordStore store = app.getRecordStore();

    // Close and reset are each called twice in a row, so the run only continues if the repeated
    // calls do not throw.
    store.closeStore();
    store.closeStore();
    store.reset();
    store.reset();
    store.getRecordCount();
    store.getNodeCount();
    store.getFreeCount();

    store.unlock();

    // The labels pair record count with used, node count with max free and free count with min
    // free, exactly as written.
    messages.addElement(
      "used=" + store.getRecordCount() +
      "; max free=" + store.getNodeCount() +
      "; min free=" + store.getFreeCount() + ";");

    new PropertyTest().testProperties(store);
    new RecordSizeTest().testRecordSizes(store);
    new IdleTest().run(store);
    // ReplySetTest takes the locator and fetches the record store from it itself.
    new ReplySetTest().runReplySetTest(app);
    new GlobalPropertyTest().testGlobals(store, cfg);

    store.closeStore();
    store.reset();
  }
}
