/*
 * Declares a single per-index byte policy lookup.
 */
package app.model4;

public interface PolicySource {
    byte getPolicy(int index);
}
