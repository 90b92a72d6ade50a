/*
 * Declares a single unindexed int size.
 */
package app.model4;

public interface OptionValidator {
    int getSize();
}
