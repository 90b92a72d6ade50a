/*
 * Declares a per-index optional flag and an untyped payload object.
 */
package app.model4;

public interface ObjectSource {
    boolean isOptional(int index);
    Object getPayload(int index);
}
