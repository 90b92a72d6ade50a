package cc;

/**
 * Stand-in for the tree list library (the "cc" package, not served): what a tree node shows.
 * getId() its id, getLevel() its level (0 = root), isExpanded() whether it is expanded,
 * isWithChildren() whether it has children.
 */
public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    private final boolean expanded;
    private final boolean withChildren;

    public TreeNodeInfo(T id, int level, boolean expanded, boolean withChildren) {
        this.id = id;
        this.level = level;
        this.expanded = expanded;
        this.withChildren = withChildren;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isWithChildren() {
        return withChildren;
    }
}
