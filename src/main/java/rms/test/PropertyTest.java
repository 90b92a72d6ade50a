/*
 * Writes long properties under computed keys and reads them back with a -999 default. It then
 * overwrites and rechecks them, and repeats the round trip on a higher key range; any mismatch
 * throws.
 */
package rms.test;

import app.store4.CachedRecordStore;

public class PropertyTest {
  public void testProperties(CachedRecordStore store) throws Exception {
    for (int i = 0; i < 4; i++) {
      // Key i*25+1+i*13 equals 38*i+1, so i = 0..3 uses keys 1, 39, 77 and 115.
      store.setLong(i * 25 + 1 + i * 13, (long)i);
    }

    for (int i = 0; i < 4; i++) {
      // A missing key reads as -999, which never equals 0..3, so absence also fails the check.
      int val = (int)store.getLong(i * 25 + 1 + i * 13, -999);
      if (val != i)
        throw new RuntimeException("Illegal Property value: " + val + " expected " + i);
    }

    for (int i = 0; i < 4; i++) {
      store.setLong(i * 25 + 1 + i * 13, (long)i + 100);
    }

    for (int i = 0; i < 4; i++) {
      int val = (int)store.getLong(i * 25 + 1 + i * 13, -999);
      if (val != (long)i + 100)
        throw new RuntimeException("Illegal Property value: " + val + " expected " + ((long)i + 100));
    }

    // For i = 200..203 the keys are 7601, 7639, 7677 and 7715, stored with values 200 to 203.
    for (int i = 200; i < 204; i++)
      store.setLong(i * 25 + 1 + i * 13, (long)i);
    for (int i = 200; i < 204; i++) {
      int val = (int)store.getLong(i * 25 + 1 + i * 13, -999);
      if (val != i)
        throw new RuntimeException("Illegal Property value: " + val + " expected " + i);
    }

  }
}
