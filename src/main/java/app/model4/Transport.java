/*
 * Declares a single per-index lookup that returns an untyped raw value.
 */
package app.model4;

public interface Transport {
    Object getRawValue(int index);
}
