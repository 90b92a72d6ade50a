/*
 * Declares a single per-index selectable flag.
 */
package app.model4;

public interface Selectable {
    boolean isSelectable(int index);
}
