/*
 * Runs two passes. Each pass syncs the store, saves five error records with 65 information lines
 * and 65 events apiece, and reads all errors back twice. Both reads must return exactly five
 * records, and each record's serialized size must fall within bounds chosen by the store's lock
 * state.
 */
package rms.test;

import app.synevel.ErrorRecord;
import app.store4.CachedRecordStore;
import app.store4.TreeStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class RecordSizeTest {
  public void testRecordSizes(CachedRecordStore store) throws Exception {
    for (int pass = 0; pass < 2; pass++) {
      store.sync();
      TreeStore ds = store.getTrees();
      for (int i = 0; i < 5; i++) {
        ErrorRecord e = new ErrorRecord();
        e.setClassName("class" + i);
        e.setCode((short)i);
        e.setMessage("msg" + i);
        for (int j = 0; j < 65; j++) {
          e.addInformation("info" + i + "." + j);
          e.addEvent("stack" + i + "." + j);
        }

        ds.saveError(e);
      }

      ErrorRecord[] e1 = ds.readAllErrors();
      ErrorRecord[] e2 = ds.readAllErrors();

      // The two reads are compared first, so a mismatch between them is reported before the fixed
      // count check.
      if (e1.length != e2.length)
        throw new RuntimeException("number of records does not match");

      if (e1.length != 5)
        throw new RuntimeException("illegal number of records: " + e1.length);

      for (int i = 0; i < 5; i++) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        e1[i].writeTo(new DataOutputStream(bo));
        // A locked store allows 300 to 459 bytes per record and an unlocked one 248 to 260, both
        // ranges inclusive.
        int minSize = store.isLocked() ? 300 : 248;
        int maxSize = store.isLocked() ? 459 : 260;
        if (bo.toByteArray().length < minSize)
          throw new RuntimeException("syncupload data too small: " + bo.toByteArray().length + "<" + minSize);
        if (bo.toByteArray().length > maxSize)
          throw new RuntimeException("syncupload data too big: " + bo.toByteArray().length + ">" + maxSize);
      }

      store.sync();
    }
  }
}
