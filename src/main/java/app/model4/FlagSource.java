/*
 * Declares per-index visibility flag, byte level and int rank.
 */
package app.model4;

public interface FlagSource {
    boolean isVisible(int index);
    byte getLevel(int index);
    int getRank(int index);
}
