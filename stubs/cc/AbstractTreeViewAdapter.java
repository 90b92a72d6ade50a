package cc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stand-in for the tree list library (the "cc" package, not served): the adapter of a tree list.
 * Subclasses make a row (getNewChildView) and update a row (updateView); rows are indented by
 * their level. getTreeId gives the node id at a position, getManager the tree, handleItemClick
 * toggles a node when its row is clicked, handleItemLongClick handles a long click (nothing by
 * default).
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private final TreeStateManager<T> tree;
    private int indentWidth;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> tree, int levels) {
        this.tree = tree;
        tree.observe(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public abstract View getNewChildView(View view, TreeNodeInfo<T> node);

    public abstract void updateView(View view, TreeNodeInfo<T> node);

    public TreeStateManager<T> getManager() {
        return tree;
    }

    void setIndentWidth(int indentWidth) {
        this.indentWidth = indentWidth;
    }

    public T getTreeId(int position) {
        java.util.List<T> visible = tree.getVisibleList();
        return position >= 0 && position < visible.size() ? visible.get(position) : null;
    }

    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        TreeNodeInfo<T> node = tree.getNodeInfo((T) id);
        if (node.isWithChildren()) {
            if (node.isExpanded()) {
                tree.collapseChildren((T) id);
            } else {
                tree.expandDirectChildren((T) id);
            }
        }
    }

    public boolean handleItemLongClick(View view, Object id) {
        return false;
    }

    @Override
    public int getCount() {
        return tree.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> node = tree.getNodeInfo(getTreeId(position));
        View view;
        if (convertView == null) {
            view = getNewChildView(null, node);
        } else {
            view = convertView;
            updateView(view, node);
        }
        view.setPadding(node.getLevel() * indentWidth, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }
}
