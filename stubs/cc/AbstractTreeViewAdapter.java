package cc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stand-in for the tree list library (the "cc" package, not served): the adapter of a tree list.
 * Subclasses make a row (g) and update a row (t); rows are indented by their level. h gives the
 * node id at a position, f the tree, j toggles a node when its row is clicked, k handles a long
 * click (nothing by default).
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

    public abstract View g(View view, TreeNodeInfo<T> node);

    public abstract void t(View view, TreeNodeInfo<T> node);

    public TreeStateManager<T> f() {
        return tree;
    }

    void setIndentWidth(int indentWidth) {
        this.indentWidth = indentWidth;
    }

    public T h(int position) {
        java.util.List<T> visible = tree.n();
        return position >= 0 && position < visible.size() ? visible.get(position) : null;
    }

    @SuppressWarnings("unchecked")
    public void j(View view, Object id) {
        TreeNodeInfo<T> node = tree.q((T) id);
        if (node.d()) {
            if (node.c()) {
                tree.l((T) id);
            } else {
                tree.w((T) id);
            }
        }
    }

    public boolean k(View view, Object id) {
        return false;
    }

    @Override
    public int getCount() {
        return tree.n().size();
    }

    @Override
    public Object getItem(int position) {
        return h(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> node = tree.q(h(position));
        View view;
        if (convertView == null) {
            view = g(null, node);
        } else {
            view = convertView;
            t(view, node);
        }
        view.setPadding(node.b() * indentWidth, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }
}
