package cc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the tree list library (the "cc" package, not served): a list view showing a tree
 * through an AbstractTreeViewAdapter, rows indented by level.
 */
public class TreeViewList extends ListView {

    private int indentWidth;
    private boolean collapsible;
    private Drawable expandedDrawable;
    private Drawable collapsedDrawable;

    public TreeViewList(Context context) {
        super(context);
    }

    public void setIndentWidth(int indentWidth) {
        this.indentWidth = indentWidth;
        if (getAdapter() instanceof AbstractTreeViewAdapter) {
            ((AbstractTreeViewAdapter<?>) getAdapter()).setIndentWidth(indentWidth);
        }
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setExpandedDrawable(Drawable drawable) {
        this.expandedDrawable = drawable;
    }

    public void setCollapsedDrawable(Drawable drawable) {
        this.collapsedDrawable = drawable;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof AbstractTreeViewAdapter) {
            ((AbstractTreeViewAdapter<?>) adapter).setIndentWidth(indentWidth);
        }
        super.setAdapter(adapter);
    }
}
