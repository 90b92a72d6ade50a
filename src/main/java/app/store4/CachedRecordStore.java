/*
 * An abstract record store that keeps an in-memory cache of raw byte values, keyed by int property
 * id, in front of the subclass hooks loadValue and storeValue. Typed getters read through
 * readValue and turn the bytes into a value with Serializer. Typed setters serialize the value and
 * write it through writeValue. String, Hashtable and int-array values pass through the Codec on
 * the way in and out: reads call backend.encode and writes call backend.decode. Every typed
 * accessor wraps a failure in a ProtocolException, with code 10 for reads and 11 for writes.
 */
package app.store4;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.synevel.Synevel;
import app.synevel.ReplySet;
import app.util.DataUtils;
import remote.CredentialStore;
import remote.RecordStore;
import remote.RemoteSession;
import remote.SettingsStore;

import java.util.Hashtable;
import java.util.Vector;

public abstract class CachedRecordStore implements RecordStore {

  // Cache marker for values that are known to be absent
  private static final byte[] EMPTY = new byte[0];

  /**
   * Maps an Integer property id to the cached byte array. The shared EMPTY instance, matched by
   * identity, marks an id whose value is known to be absent, so repeated misses skip loadValue.
   */
  protected final Hashtable cache = new Hashtable();

  /**
   * Applied only to string, Hashtable and int-array values; boolean, int, long and raw byte values
   * bypass it.
   */
  protected final Codec backend;

  public CachedRecordStore(Codec encoder) {
    this.backend = encoder;
  }

  /**
   * Commits before dropping the cache, so later reads reload through loadValue from the committed
   * state.
   */
  public void reset() throws Exception {
    commitChanges();
    clearCache();
  }

  /**
   * Drops only the in-memory copies; the next read of each id calls loadValue again.
   */
  public void clearCache() throws Exception {
    cache.clear();
  }

  /** Whether this store has a main database that compact() can optimize. */
  public boolean canOptimizeMainDb() {
    return false;
  }

  /** Whether this store has a master data database that can be optimized. */
  public boolean canOptimizeMasterdataDb() {
    return false;
  }

  /**
   * Loads a boolean value. Returns null, if the value does not exist.
   */
  public final Boolean getBooleanOrNull(int propertyId) throws ProtocolException {
    // Unlike getBoolean, this distinguishes an absent value (null) from a stored false.
    try {
      byte[] v = readValue(propertyId);
      return v == null ? null : new Boolean(Serializer.bytesToBoolean(v));
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }

  /**
   * Returns a boolean value.
   * 
   * @param propertyId The property id.
   * @param defaultValue The default value.
   */
  public final boolean getBoolean(int propertyId, boolean defaultValue) throws ProtocolException {
    try {
      byte[] v = readValue(propertyId);
      return v == null ? defaultValue : Serializer.bytesToBoolean(v);
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }
  
  /**
   * Trace: on the first read of id 5, loadValue returns null, so EMPTY is cached and null is
   * returned; a second read finds EMPTY and returns null without calling loadValue. The check is
   * by reference, so a zero-length array from loadValue is cached and returned as is, not as null.
   */
  protected byte[] readValue(int pk) throws Exception {
    Integer key = new Integer(pk);
    byte[] v = (byte[]) cache.get(key);
    if(v == null) {
      byte[] loaded = loadValue(pk);
      v = loaded == null ? EMPTY : loaded;
      cache.put(key, v);
    }
    return v == EMPTY ? null : v;
  }

  /**
   * Returns the cached array itself with no codec pass. It compiles without a throws clause, so
   * ProtocolException is unchecked.
   */
  public final byte[] getBytes(int propertyId) {
    try {
      return readValue(propertyId);
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }

  /**
   * An absent value yields a new empty Hashtable, never null. Present bytes are decoded as an
   * int-to-long table.
   */
  public final Hashtable getHashtable(int propertyId) throws ProtocolException {
    try {
      byte[] v = readValue(propertyId);
      if(v == null) return new Hashtable();

      v = backend.encode(v);
      return Serializer.deserializeIntLongTable(v);
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }

  /**
   * Absent gives defaultValue; a present value must be exactly 4 bytes.
   */
  public final int getInt(int propertyId, int defaultValue) throws ProtocolException {
    try {
      byte[] v = readValue(propertyId);
      if(v == null) return defaultValue;
      // Thrown inside the try, so the catch below rethrows it as a ProtocolException with code 10.
      // For example, a stored 3-byte value ends up as that ProtocolException.
      if(v.length != 4) throw new IllegalStateException("Invalid length for int value: "
          + v.length);
      return Serializer.readInt(v);
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }

  /**
   * Returns null, not an empty array, when the value is absent.
   */
  public final int[] getIntArray(int propertyId)
      throws ProtocolException {
    try {
      byte[] v = readValue(propertyId);
      if(v == null) return null;
      v = backend.encode(v);
      return Serializer.bytesToIntArray(v);
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }

  /**
   * Builds a new Vector on each call, filled through DataUtils.addAllUniqueInts from getIntArray.
   * A read failure therefore surfaces as getIntArray's ProtocolException.
   */
  public final Vector getVector(int propertyId) throws ProtocolException {
    Vector v = new Vector(); 
    DataUtils.addAllUniqueInts(getIntArray(propertyId), v);
    return v;
  }

  /**
   * Requires exactly 8 bytes; any other length becomes a ProtocolException through the catch.
   */
  public final long getLong(int propertyId, long defaultValue) throws ProtocolException {
    try {
      byte[] v = readValue(propertyId);
      if(v == null) return defaultValue;
      if(v.length != 8) throw new IllegalStateException("Invalid length for long value: "
          + v.length);
      return Serializer.readLong(v);
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }

  /**
   * Same 8-byte rule as getLong, but an absent value gives null instead of a default.
   */
  public final Long getLongOrNull(int propertyId) throws ProtocolException {
    try {
      byte[] v = readValue(propertyId);
      if(v == null) return null;
      if(v.length != 8) throw new IllegalStateException("Invalid length for long value: "
          + v.length);
      return new Long(Serializer.readLong(v));
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }
  
  /**
   * A stored zero-length array also returns defaultValue, because readValue passes such an array
   * through as is.
   */
  public final String getString(int propertyId, String defaultValue) throws ProtocolException {
    try { 
      byte[] v = readValue(propertyId);
      if(v == null || v.length < 1) return defaultValue;
      v = backend.encode(v);
      return Serializer.bytesToString(v);
    } catch(Exception e) {
      throw new ProtocolException((short) 10, propertyId, e, (byte) 3);
    }
  }

  /**
   * Setters only change the cache and call storeValue; persisting depends on the subclass and on
   * commitChanges.
   */
  public final void setBoolean(int propertyId, boolean value)
      throws ProtocolException {
    try {
      writeValue(propertyId, Serializer.booleanToBytes(value));
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }

  /**
   * The cache is updated before storeValue runs, so it already holds the new value if storeValue
   * throws. A null value is cached as EMPTY, so later reads return null, while storeValue receives
   * the null itself.
   */
  protected void writeValue(int pk, byte[]  value) throws Exception {
    Integer key = new Integer(pk);
    byte[] v = value == null ? EMPTY : value;
    cache.put(key, v);
    storeValue(pk, value);
  }

  public final void setBytes(int propertyId, byte[] value) {
    try {
      writeValue(propertyId, value);
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }

  /**
   * Serializes first and then applies backend.decode, the counterpart of the encode call in
   * getHashtable.
   */
  public final void setHashtable(int propertyId, Hashtable value)
      throws ProtocolException {
    try {
      byte[] v = backend.decode(Serializer.hashtableToBytes(value));
      writeValue(propertyId, v);
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }

  public final void setInt(int propertyId, int value) throws ProtocolException {
    try {
      writeValue(propertyId, Serializer.intToBytes(value));
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }

  /**
   * Stores the Vector in serialized form through the codec; getVector reads the same id back
   * through getIntArray.
   */
  public final void setVector(int propertyId, Vector value) throws ProtocolException {
    try {
      byte[] v = backend.decode(Serializer.vectorToBytes(value));
      writeValue(propertyId, v);
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }
  
  /**
   * Counterpart of getIntArray: serialize, then backend.decode, then write.
   */
  public final void setIntArray(int propertyId, int[] value) throws ProtocolException {
    try {
      byte[] v = backend.decode(Serializer.intArrayToBytes(value));
      writeValue(propertyId, v);
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }

  public final void setLong(int propertyId, long value) throws ProtocolException {
    try {
      writeValue(propertyId, Serializer.longToBytes(value));
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }

  /**
   * Converts s with Serializer.stringToBytes and passes the bytes through the codec. getString
   * returns its default for a stored zero-length result.
   */
  public final void setString(int propertyId, String s) throws ProtocolException {
    try {
      byte[] v = backend.decode(Serializer.stringToBytes(s));
      writeValue(propertyId, v);
    } catch(Exception e) {
      throw new ProtocolException((short) 11, propertyId, e, (byte) 3);
    }
  }

  public abstract RemoteSession getOptions();
  public abstract void openStore() throws Exception;
  public abstract TreeStore getTrees() throws Exception;
  /**
   * Called by reset before the cache is cleared.
   */
  public abstract void commitChanges() throws Exception;
  public abstract SessionStore getIndexes();
  public abstract Database getSequences();
  public abstract void closeStore()
      throws Exception;
  public abstract int getNodeCount() throws Exception;
  public abstract int getFreeCount() throws Exception;
  public abstract ObjectStore getRecordLists();
  /**
   * Should return null for a missing id; readValue caches that miss as EMPTY and does not ask
   * again until clearCache.
   */
  public abstract byte[] loadValue(int pk) throws Exception;
  public abstract int getRecordCount() throws Exception;
  public abstract FileStore openFile(String name)
      throws Exception;
  public abstract ListStore openTree(String name)
      throws Exception;
  public abstract ListStore getTreeById(int folderId)
      throws Exception;
  public abstract ChainStore getEntryStore(Synevel synevel) 
      throws Exception;
  public abstract Object[] listEntries()
      throws Exception;
  public abstract ConnectionStore getRecordStore(ReplySet replySet)
      throws Exception;
  public abstract Object[] readRecords(int dbOpts)
      throws Exception;
  public abstract String[] listNames()
      throws Exception;
  public abstract void deleteFile(String string)
      throws Exception;
  public abstract Hashtable getTable()
      throws Exception;
  public abstract void removeEntry(String entryToken)
      throws Exception;
  public abstract int[] decodeInts(byte[] ints)
      throws Exception;
  public abstract void flush();
  public abstract void compact()
      throws Exception;
  public abstract int size() throws Exception;
  public abstract void lock()
      throws Exception;
  public abstract int count() throws Exception;
  public abstract void unlock()
      throws Exception;
  public abstract void sync() throws Exception;
  public abstract void renameFile(String string)
      throws Exception;
  public abstract void open(String entryToken)
      throws Exception;
  public abstract void renameEntry(String entryToken)
      throws Exception;
  public abstract void deleteId(int reservId)
      throws Exception;
  public abstract void selectId(int reservId)
      throws Exception;
  /**
   * Receives the caller's array unchanged, including null, after the cache already reflects the
   * write.
   */
  public abstract void storeValue(int pk, byte[] value) throws Exception;
  public abstract void moveId(int reservId, int dstPos)
      throws Exception;
  public abstract void removeId(int reservId)
      throws Exception;
  public abstract ConnectionStore[] listAll()
      throws Exception;
  public abstract FileStore getFile(String name)
      throws Exception;
  public abstract ListStore getTreeEntry(int id)
      throws Exception;
  public abstract Object[] readOptions(int dbOpts)
      throws Exception;
  public abstract ChainStore getIndexEntry(int entryId)
      throws Exception;
public abstract ConnectionStore getNode(int nodeId)
      throws Exception;
    public abstract ConnectionStore getRange(int startIndex, int endIndex)
      throws Exception;
  public abstract ConnectionStore findRecord(Object label) 
      throws Exception;
  public abstract ByteBlockStore getEncoder();
  public abstract void beginTransaction()
      throws Exception;
  public abstract String getName() throws Exception;
  public abstract void endTransaction()
      throws Exception;
  public abstract boolean isLocked();
  public abstract boolean isOpen();
  public abstract boolean isEmpty();
  public abstract ListStore getTree(String title)
      throws Exception;
  public abstract CredentialStore getKeyStore();
  public abstract SettingsStore getCryptoSettings();
  public abstract Object[] readObjects(int dbOpts)
      throws Exception;
  public abstract boolean isReadOnly();
  /**
   * Opens the databases; runs once before openStore.
   */
  public abstract void openDatabases();
  public abstract boolean isSqlBased();
  public abstract boolean supportsTransactions();
  public abstract boolean supportsFileStorage();
}
