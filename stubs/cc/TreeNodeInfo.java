package cc;

/**
 * Stand-in for the tree list library (the "cc" package, not served): what a tree node shows.
 * a() its id, b() its level (0 = root), c() whether it is expanded, d() whether it has children.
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

    public T a() {
        return id;
    }

    public int b() {
        return level;
    }

    public boolean c() {
        return expanded;
    }

    public boolean d() {
        return withChildren;
    }
}
