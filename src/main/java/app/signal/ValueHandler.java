package app.signal;

import remote.RecordStore;

/**
 * Database version upgrades keyed by short versions; openStore resolves a version to a RecordStore.
 */
public interface ValueHandler {
   short detectVersion(short value);

   void downgradeFrom(short version);

   void copyFile(Object source, Object target);

   void upgradeFrom(short version);

   RecordStore openStore(short version);

   void deleteFile(Object target);
}
