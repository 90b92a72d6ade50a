/*
 * Declares a single per-index read-only flag.
 */
package app.model4;

public interface ReadOnlySource {
    boolean isReadOnly(int index);
}
