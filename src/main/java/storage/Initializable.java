/*
 * One-step initialisation hook; AbstractStore.getRegistry returns one.
 */
package storage;

public interface Initializable {
    void initialize() throws Exception;
}
