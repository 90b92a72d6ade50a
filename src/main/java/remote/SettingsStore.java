/*
 * Declares one string setting that can be read, written and cleared, each call possibly throwing.
 */
package remote;

public interface SettingsStore {
    String getValue() throws Exception;

    void setValue(String value) throws Exception;

    void clear() throws Exception;
}
