/*
 * Declares a single started flag that takes no index.
 */
package app.model4;

public interface Lifecycle {
    boolean isStarted();
}
