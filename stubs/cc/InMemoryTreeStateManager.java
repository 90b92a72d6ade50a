package cc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the tree list library (the "cc" package, not served): a tree kept in memory.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        T parent;
        int level;
        boolean expanded;
        final List<T> children = new ArrayList<>();
    }

    private final Map<T, Node<T>> nodes = new HashMap<>();
    private final List<T> roots = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();

    private Node<T> node(T id) {
        Node<T> node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("No tree node " + id);
        }
        return node;
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = node(id);
        return new TreeNodeInfo<>(id, node.level, node.expanded, !node.children.isEmpty());
    }

    @Override
    public T getParent(T id) {
        return node(id).parent;
    }

    @Override
    public List<T> getChildren(T id) {
        return new ArrayList<>(node(id).children);
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<>();
        for (T root : roots) {
            addVisible(root, visible);
        }
        return visible;
    }

    private void addVisible(T id, List<T> visible) {
        visible.add(id);
        Node<T> node = nodes.get(id);
        if (node.expanded) {
            for (T child : node.children) {
                addVisible(child, visible);
            }
        }
    }

    @Override
    public void collapseChildren(T id) {
        collapse(node(id));
        changed();
    }

    private void collapse(Node<T> node) {
        node.expanded = false;
        for (T child : node.children) {
            collapse(nodes.get(child));
        }
    }

    @Override
    public void expandDirectChildren(T id) {
        node(id).expanded = true;
        changed();
    }

    @Override
    public void clear() {
        nodes.clear();
        roots.clear();
        changed();
    }

    @Override
    public void add(T parent, T child) {
        Node<T> node = new Node<>();
        node.parent = parent;
        if (parent == null) {
            roots.add(child);
        } else {
            Node<T> parentNode = node(parent);
            parentNode.children.add(child);
            node.level = parentNode.level + 1;
        }
        nodes.put(child, node);
        changed();
    }

    @Override
    public void observe(Runnable listener) {
        listeners.add(listener);
    }

    private void changed() {
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }
}
