/*
 * Declares per-row summary text, choice strings, order indices, sort index, and highlighted and
 * collapsed flags.
 */
package app.model4;

public interface ChoiceSource {
    String getSummaryText(int row);

    String[] getChoices(int row);

    int[] getOrderIndices(int row);

    int getSortIndex(int row);

    boolean isHighlighted(int row);

    boolean isCollapsed(int row);
}
