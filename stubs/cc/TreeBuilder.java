package cc;

/**
 * Stand-in for the tree list library (the "cc" package, not served): builds a tree from nodes
 * given in pre-order with their levels; sequentiallyAddNextNode(id, level) adds the next node.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> tree;
    private T last;
    private int lastLevel = -1;

    public TreeBuilder(TreeStateManager<T> tree) {
        this.tree = tree;
    }

    public void sequentiallyAddNextNode(T id, int level) {
        T parent = null;
        if (level > 0 && last != null) {
            parent = last;
            // Climb from the previous node to the node one level above the new one.
            for (int l = lastLevel; l >= level; l--) {
                parent = tree.getParent(parent);
            }
        }
        tree.add(parent, id);
        last = id;
        lastLevel = level;
    }
}
