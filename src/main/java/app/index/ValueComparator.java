package app.index;

/**
 * Comparateur utilisé par <code>Sorter</code> pour ordonner des valeurs.
 */
public interface ValueComparator {
    /**
     * Only the sign of the result is used by Sorter.
     */
    int compare(Object o1, Object o2);
}
