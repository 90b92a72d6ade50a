/*
 * Declares a single per-index byte code lookup.
 */
package app.model4;

public interface CodeSource {
    byte getCode(int index);
}
