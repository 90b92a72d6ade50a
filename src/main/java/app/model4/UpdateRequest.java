/*
 * Declares a single per-index byte version lookup.
 */
package app.model4;

public interface UpdateRequest {
    byte getVersion(int index);
}
