package cc;

import java.util.List;

/**
 * Stand-in for the tree list library (the "cc" package, not served): the state of a tree.
 * q node info, g parent, t children, n the visible nodes in display order, l collapse a node and
 * everything below it, w expand a node's direct children, clear remove all nodes; add is used by
 * the builder.
 */
public interface TreeStateManager<T> {

    TreeNodeInfo<T> q(T id);

    T g(T id);

    List<T> t(T id);

    List<T> n();

    void l(T id);

    void w(T id);

    void clear();

    /** Adds child as the last child of parent; a null parent makes it a root. */
    void add(T parent, T child);

    /** Registers a listener that runs after every change of the visible nodes. */
    void observe(Runnable listener);
}
