/*
 * Declares a total count and a per-index presence flag.
 */
package app.model4;

public interface CountSource {
    int getTotal();
    boolean isPresent(int index);
}
