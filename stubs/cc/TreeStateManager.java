package cc;

import java.util.List;

/**
 * Stand-in for the tree list library (the "cc" package, not served): the state of a tree.
 * getNodeInfo node info, getParent parent, getChildren children, getVisibleList the visible nodes
 * in display order, collapseChildren collapse a node and everything below it, expandDirectChildren
 * expand a node's direct children, clear remove all nodes; add is used by the builder.
 */
public interface TreeStateManager<T> {

    TreeNodeInfo<T> getNodeInfo(T id);

    T getParent(T id);

    List<T> getChildren(T id);

    List<T> getVisibleList();

    void collapseChildren(T id);

    void expandDirectChildren(T id);

    void clear();

    /** Adds child as the last child of parent; a null parent makes it a root. */
    void add(T parent, T child);

    /** Registers a listener that runs after every change of the visible nodes. */
    void observe(Runnable listener);
}
