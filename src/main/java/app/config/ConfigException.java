/*
 * Checked exception carrying a message and an IllegalArgumentException as its cause.
 */
package app.config;

public class ConfigException extends Exception {
    public ConfigException(String msg, IllegalArgumentException e) {
        super(msg, e);
    }
}
