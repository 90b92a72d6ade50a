/*
 * Checks that global property trees start out empty. For each of three indices it first opens tree
 * "global"+i if present and deletes entry i if present. It then opens the tree by name and by id,
 * and requires every variable a0 to a8 to read as null.
 */
package rms.test;

import app.codec2.IdentityCodec;
import app.events3.EventOptions;
import app.mel.VariableDataAccess;
import app.store4.CachedRecordStore;
import app.store4.ListStore;

public class GlobalPropertyTest {
  private void checkInitialProperties(ListStore store, EventOptions cfg) throws Exception {
    // A fresh accessor is built for each tree, so each check reads only the given ListStore, using
    // the shared options and an IdentityCodec.
    VariableDataAccess da = new VariableDataAccess
      (store, cfg, new IdentityCodec(), (byte)2);

    // Nine names, a0 through a8, are probed; the first non-null value aborts the whole test with a
    // RuntimeException.
    for (int i = 0; i < 9; i++) {
      Object value = da.getVariable("a" + i).getValue();
      if (value != null)
        throw new RuntimeException("is not initial");
    }
  }

  public void testGlobals(CachedRecordStore store, EventOptions cfg) throws Exception {
    for (int i = 0; i < 3; i++) {
      if (store.getTree("global" + i) != null) {
        store.open("global" + i);
      }
      
      if (store.getTreeEntry(i) != null) {
        store.deleteId(i);
      }
    }

    for (int i = 0; i < 3; i++) {
      ListStore root = store.openTree("global" + i);
      checkInitialProperties(root, cfg);
      // The same index is looked up a second time by id, so both the name path and the id path
      // must give trees whose variables are unset.
      root = store.getTreeById(i);
      checkInitialProperties(root, cfg);
    }
  }
}
