package app.repo;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import remote.RecordStore;
import remote.RemoteSession;

/**
 * A version 14 store: its settings, read by id as the same stored bytes the later stores keep
 * (strings and int arrays through the codec), and its repositories. Only the migration reads it.
 */
public abstract class DataStore implements RecordStore {

    protected final Codec codec;

    public DataStore(Codec codec) {
        this.codec = codec;
    }

    public final byte[] getBytes(int id) {
        try {
            return getPropertyValue(id);
        } catch (Exception e) {
            throw new ProtocolException((short) 10, id, e, (byte) 3);
        }
    }

    /** A missing or empty value gives the default. */
    public final String getString(int id, String defaultValue) {
        final byte[] value = getBytes(id);
        return value == null || value.length < 1 ? defaultValue : Serializer.bytesToString(codec.encode(value));
    }

    public final Boolean getBoolean(int id) {
        final byte[] value = getBytes(id);
        return value == null ? null : Boolean.valueOf(Serializer.bytesToBoolean(value));
    }

    public final Integer getInt(int id) {
        final byte[] value = getBytes(id);
        return value == null ? null : Integer.valueOf(Serializer.readInt(value));
    }

    public final int[] getIntArray(int id) {
        final byte[] value = getBytes(id);
        return value == null ? null : Serializer.bytesToIntArray(codec.encode(value));
    }

    public final Long getLong(int id) {
        final byte[] value = getBytes(id);
        return value == null ? null : Long.valueOf(Serializer.readLong(value));
    }

    /** Opens the databases and the stores over them; close() closes them. */
    public abstract void open();

    public abstract void close();

    /** Must return null for a missing id. */
    public abstract byte[] getPropertyValue(int propertyId) throws Exception;

    public abstract ReplySource[] getReplySources() throws Exception;

    public abstract ContainerRepository getContainerRepository(String namespace) throws Exception;

    public abstract VariableRepository getGlobalVariableRepository(String namespace) throws Exception;

    public abstract VariableRepository getLocalVariableRepository(int namespace) throws Exception;

    public abstract SynevelRepository getSynevelRepository(int synevelId) throws Exception;

    public abstract IconRepository getIconRepository();

    public abstract RemoteSession getRemoteSession();

    public abstract ErrorRepository getErrorRepository() throws Exception;

    public abstract String[] getContainerNamespaces() throws Exception;

    public abstract String[] getGlobalVariableNamespaces() throws Exception;

    public abstract int[] getLocalVariableNamespaces() throws Exception;

    public abstract int[] findSynevelUids(byte[] filter) throws Exception;
}
