/*
 * Keeps typed settings as byte arrays under int keys, with an in-memory cache in front of subclass
 * storage. Each setter serializes its value through Serializer and calls storeBytes, which updates
 * the cache and then calls persistBytes; each getter calls loadBytes, which uses the cache and
 * asks fetchBytes only on a miss. String and int-array values also pass through the codec, decode
 * on the way in and encode on the way out. Failures come out as ProtocolException carrying the key
 * and the cause.
 */
package storage;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.model.SynevelRecord;
import app.model.ReplySet;

import java.util.Hashtable;

import remote.CredentialStore;
import remote.RemoteSession;
import remote.SettingsStore;

abstract public class AbstractStore implements remote.RecordStore {
    public AbstractStore(final Codec codec) {
        this.store = codec;
    }

    public final void setBoolean(final int key, final boolean value) throws ProtocolException {
        try {
            storeBytes(key, Serializer.booleanToBytes(value));
        } catch (final Exception e) {
            // Setters wrap failures with code 11 (setString uses 10), getters with code 10.
            throw new ProtocolException((short) 11, key, e, (byte) 3);
        }
    }

    /**
     * The cache is updated before persistBytes, so if persisting fails the new value stays cached
     * while the exception propagates; null is cached as the EMPTY_BYTES marker but passed to
     * persistBytes as null.
     */
    protected void storeBytes(final int key, final byte[] value) throws Exception {
        final Integer hashKey = new Integer(key);
        cache.put(hashKey, value == null ? EMPTY_BYTES : value);
        persistBytes(key, value);
    }

    /**
     * Passing null makes the key read as absent, so getBytes then returns null.
     */
    public final void setBytes(final int key, final byte[] value) {
        try {
            storeBytes(key, value);
        } catch (final Exception e) {
            throw new ProtocolException((short) 11, key, e, (byte) 3);
        }
    }

    public final void setInt(final int key, final int value) throws ProtocolException {
        try {
            storeBytes(key, Serializer.intToBytes(value));
        } catch (final Exception e) {
            throw new ProtocolException((short) 11, key, e, (byte) 3);
        }
    }

    public final void setIntArray(final int key, final int[] value) throws ProtocolException {
        try {
            // The bytes stored are what the codec's decode returns; getIntArray reverses this with
            // encode before deserializing.
            storeBytes(key, store.decode(Serializer.intArrayToBytes(value)));
        } catch (final Exception e) {
            throw new ProtocolException((short) 11, key, e, (byte) 3);
        }
    }

    public final void setLong(final int key, final long value) throws ProtocolException {
        try {
            storeBytes(key, Serializer.longToBytes(value));
        } catch (final Exception e) {
            throw new ProtocolException((short) 11, key, e, (byte) 3);
        }
    }

    public final void setString(final int key, final String value) throws ProtocolException {
        try {
            storeBytes(key, store.decode(Serializer.stringToBytes(value)));
        } catch (final Exception e) {
            throw new ProtocolException((short) 10, key, e, (byte) 3);
        }
    }

    public final Boolean getBoolean(final int key) throws ProtocolException {
        try {
            final byte[] value = loadBytes(key);

            // An absent key gives null rather than false.
            if (value == null)
                return null;
            else
                return new Boolean(Serializer.bytesToBoolean(value));
        } catch (final Exception e) {
            throw new ProtocolException((short) 10, key, e, (byte) 3);
        }
    }

    protected byte[] loadBytes(final int key) throws Exception {
        final Integer hashKey = new Integer(key);

        byte[] value = (byte[]) cache.get(hashKey);

        // On a miss the subclass is asked once; its answer, or the marker when it has none, is
        // cached, so later reads of an absent key skip fetchBytes until the key is set.
        if (value == null) {
            value = fetchBytes(key);
            value = value == null ? EMPTY_BYTES : value;
            cache.put(hashKey, value);
        }

        // The marker is matched by identity, so only that exact array reads as absent; any other
        // array is returned as stored.
        return value == EMPTY_BYTES ? null : value;
    }

    public final byte[] getBytes(final int key) {
        try {
            return loadBytes(key);
        } catch (final Exception e) {
            throw new ProtocolException((short) 10, key, e, (byte) 3);
        }
    }

    public final Integer getInt(final int key) throws ProtocolException {
        try {
            final byte[] buffer = loadBytes(key);

            if (buffer == null)
                return null;

            // Example: a key written with setLong holds 8 bytes, so getInt fails here and the
            // caller gets a ProtocolException with code 10.
            if (buffer.length != 4)
                throw new IllegalStateException("Invalid length for int value: " + buffer.length);

            final int intValue = Serializer.readInt(buffer);
            return new Integer(intValue);
        } catch (final Exception e) {
            throw new ProtocolException((short) 10, key, e, (byte) 3);
        }
    }

    public final int[] getIntArray(final int key) throws ProtocolException {
        try {
            final byte[] buffer = loadBytes(key);
            
            if (buffer == null)
                return null;
            else
                return Serializer.bytesToIntArray(store.encode(buffer));
        } catch (final Exception e) {
            throw new ProtocolException((short) 10, key, e, (byte) 3);
        }
    }

    public final Long getLong(final int key) throws ProtocolException {
        try {
            final byte[] buffer = loadBytes(key);

            if (buffer == null)
                return null;

            // The same length check as getInt, requiring exactly 8 bytes.
            if (buffer.length != 8)
                throw new IllegalStateException("Invalid length for long value: " + buffer.length);

            final long longValue = Serializer.readLong(buffer);

            return new Long(longValue);
        } catch (final Exception e) {
            throw new ProtocolException((short) 10, key, e, (byte) 3);
        }
    }

    public final String getString(final int key, final String defaultValue) throws ProtocolException {
        try {
            final byte[] buffer = loadBytes(key);
            // Both a missing and a zero-length value give defaultValue.
            if ((buffer == null) || (buffer.length < 1))
                return defaultValue;
            else
                return Serializer.bytesToString(store.encode(buffer));
        } catch (final Exception e) {
            throw new ProtocolException((short) 10, key, e, (byte) 3);
        }
    }

    /**
     * Maps boxed keys to the bytes last stored or fetched; absence is held as the marker because
     * Hashtable rejects null values.
     */
    protected final Hashtable cache = new Hashtable();

    /**
     * Applied only to string and int-array values.
     */
    protected final Codec store;

    public abstract Node openNamed(String path) throws Exception;

    public abstract Node openById(int index) throws Exception;

    public abstract Session openSession(SynevelRecord query) throws Exception;

    public abstract Cursor2 openHandle(ReplySet filters) throws Exception;

    public abstract String[] listNames() throws Exception;

    public abstract String[] listKeys() throws Exception;

    public abstract int[] listIndices() throws Exception;

    public abstract int[] parseIndices(byte[] data) throws Exception;

    /**
     * Write hook called by storeBytes after the cache update; it receives null when a null value
     * was set.
     */
    public abstract void persistBytes(int index, byte[] data) throws Exception;

    public abstract void flushAll() throws Exception;

    public abstract void beginTransaction() throws Exception;

    public abstract void reset();

    /**
     * Opens the databases and the stores over them; reset() closes what this opens.
     */
    public abstract void open();

    /**
     * Closes what open() opened.
     */
    @Override
    public void close() {
        reset();
    }

    public abstract Cursor2[] listHandles() throws Exception;

    public abstract FileSystem openRecord(String key) throws Exception;

    public abstract Node openFileEntry(String id) throws Exception;

    public abstract Node openFileIndexed(int recordId) throws Exception;

    public abstract Session openSessionIndexed(int index) throws Exception;

    public abstract RecordStore getAdapter();

    public abstract RemoteSession getFactory();

    public abstract EntryStore getRoot() throws Exception;

    public abstract Locator getContext();

    public abstract Initializable getRegistry();

    public abstract Index getSettings();

    /**
     * Read hook called by loadBytes only on a cache miss; returning null marks the key as absent.
     */
    public abstract byte[] fetchBytes(int key) throws Exception;

    public abstract CredentialStore getLocator();

    public abstract SettingsStore getTypeInfo();

    public abstract FileSystem openNamedRecord(String title) throws Exception;
}
