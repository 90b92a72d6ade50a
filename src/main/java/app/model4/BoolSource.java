/*
 * Declares a single per-index strict flag.
 */
package app.model4;

public interface BoolSource {
    boolean isStrict(int index);
}
