package wheel;

/**
 * The range of item indices that stay visible on a wheel: first and the count items after it.
 */
public class ItemVisibilityFilter {

    private final int first;
    private final int count;

    public ItemVisibilityFilter(int first, int count) {
        this.first = first;
        this.count = count;
    }

    public boolean contains(int index) {
        return index >= first && index < first + count;
    }
}
