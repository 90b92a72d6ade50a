package app.sidebar;

import android.graphics.Bitmap;

import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;

/**
 * A thin wrapper for {@link PreparedMenuHierarchy}
 * providing convenience options for binding
 * some data of the class to rows of the sidebar list
 */
public class SidebarNode {
    private PreparedMenuHierarchy node;
    private boolean selected;
    /**
     * Holds the selected flag separately from the wrapped hierarchy node, so the flag can change
     * without touching it.
     */
    private boolean pending = false;

    public SidebarNode(PreparedMenuHierarchy node, boolean selected) {
        this.node = node;
        this.selected = selected;
    }

    /**
     * The hierarchy item must be a Bitmap or null, otherwise this cast throws.
     */
    public Bitmap getBitmap() {
        return (Bitmap) node.getItem();
    }

    public ItemKey getKey() {
        return node.getItemKey();
    }

    /**
     * Forwards the flag to formatName unchanged.
     */
    public String getText(boolean prependPendingIndicator) {
        return node.formatName(prependPendingIndicator);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
