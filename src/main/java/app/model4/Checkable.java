/*
 * Declares a single per-index checked flag.
 */
package app.model4;

public interface Checkable {
    boolean isChecked(int index);
}
