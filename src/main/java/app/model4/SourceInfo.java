/*
 * Declares unindexed open and valid flags and a tag string.
 */
package app.model4;

public interface SourceInfo {
    boolean isOpen();
    String getTag();
    boolean isValid();
}
