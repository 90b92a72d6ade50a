package app.repo;

/**
 * The custom icons of a version 14 store, by id.
 */
public interface IconRepository {
    byte[] getIcon(short id) throws Exception;

    short[] getIconIds() throws Exception;
}
