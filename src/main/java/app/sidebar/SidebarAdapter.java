/*
 * Binds each sidebar tree row, identified by a Long id, to the SidebarNode stored under that id in
 * a table shared with SidebarListView. Rows are inflated from a layout, tagged with their id, and
 * given this adapter as their click and long-click listener. Clicks come back through the tag,
 * expand a collapsed parent and report the node's key to the SidebarListener. bindView sets up a
 * new row's fixed parts once. Both it and updateView end in bindItem, which applies the current
 * accent color, text style and selection.
 */
package app.sidebar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.AbstractTreeViewAdapter;
import cc.TreeNodeInfo;
import cc.TreeStateManager;
import cc.TreeViewList;

import com.zenlaro.client.android.app.demo.R;

import app.core2.ViewUtils;
import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import java.util.Hashtable;

/**
 * Adapter to bind a menu hierarchy node (convenience class)
 * to a row in a {@link SidebarListView}
 * see {@link SidebarNode} for details.
 */
public class SidebarAdapter extends AbstractTreeViewAdapter<Long> implements View.OnClickListener, View.OnLongClickListener {
    private final String tag = SidebarAdapter.class.getSimpleName();
    private final int indent;
    private final LayoutInflater inflater;
    private final Hashtable<Long, SidebarNode> nodeMap;
    private final SidebarListener listener;
    private int accentColor;
    private Color2 style;
    private boolean showDetails;

    public SidebarAdapter(Activity activity, TreeViewList listView, Hashtable<Long, SidebarNode> nodeMap, int choiceMode,
                          TreeStateManager<Long> treeData, SidebarListener listener, int accentColor, Color2 style, boolean showDetails) {
        super(activity, treeData, choiceMode);
        // Right margin between a row's icon and its text.
        this.indent = UiDimens.dashLengthMedium;
        this.inflater = LayoutInflater.from(activity);
        this.nodeMap = nodeMap;
        this.listener = listener;

        this.showDetails = showDetails;

        this.accentColor = accentColor;
        this.style = style;
    }

    private void bindItem(Long itemId, LinearLayout container, ImageView icon, TextView textView, SidebarNode item) {
        container.setTag(itemId);

        // A new pressed-state background is built on every bind, so accent changes from
        // updateStyle reach each row when it is bound again.
        Drawable background = ViewFactory.createColorPressedDrawable(accentColor);
        ViewUtils.setBackgroundDrawable(container, background);

        Bitmap bitmap = item.getBitmap();
        // When the node has no bitmap, the icon view is left as it is.
        if(bitmap != null) {
            icon.setImageBitmap(bitmap);
        }

        // showDetails is passed as the node's flag for prefixing its pending indicator.
        textView.setText(item.getText(showDetails));
        ViewStyleHelper.applyTextStyleDefault(textView, style);

        container.setSelected(item.isSelected());
    }

    @Override
    public View getNewChildView(View view, TreeNodeInfo<Long> node) {
        // The passed view is not reused; every call inflates a fresh row.
        view = inflater.inflate(R.layout.sidebar_icon_text_item, null);

        bindView(view, node);
        return view;
    }

    @Override
    public long getItemId(int position) {
        Long l = getTreeId(position);
        // A position without a tree id maps to 0, the id the list view gives its root node.
        return l == null ? 0L : l;
    }

    @Override
    public void handleItemClick(View view, Object viewTag) {
        TreeNodeInfo<Long> populatedNode = getManager().getNodeInfo((Long) viewTag);

        // only a node with children that is not expanded yet gets expanded
        if (populatedNode.isWithChildren() && !populatedNode.isExpanded()) {
            super.handleItemClick(view, viewTag);
        }

        // notify listener
        SidebarNode selectedContainer = nodeMap.get(viewTag);
        // The listener is told about every click, whether or not the row expanded. The tag must be
        // a Long present in the node table.
        listener.onItemClicked(selectedContainer.getKey());
    }

    @Override
    public void onClick(View v) {
        handleItemClick(v, v.getTag());
    }

    @Override
    public boolean onLongClick(View v) {
        // Long clicks go straight to the base handler with the row's id tag.
        return handleItemLongClick(v, v.getTag());
    }

    @Override
    public void updateView(View view, TreeNodeInfo<Long> node) {
        Long itemId = node.getId();
        SidebarNode item = nodeMap.get(itemId);
        // Rows of any other view type are left untouched.
        if (!(view instanceof LinearLayout))
            return;

        LinearLayout container = (LinearLayout) view;
        ImageView iconView = (ImageView) container.findViewById(R.id.SideBarItemIcon);
        TextView textView = (TextView) container.findViewById(R.id.SideBarItemText);

        bindItem(itemId, container, iconView, textView, item);
    }

    public void bindView(View view, TreeNodeInfo<Long> node) {
        Long itemId = node.getId();
        SidebarNode item = nodeMap.get(itemId);

        // Unlike updateView, this casts without checking, so the inflated layout root must be a
        // LinearLayout.
        LinearLayout container = (LinearLayout) view;
        container.setTag(node.getId());
        container.setOnClickListener(this);
        container.setOnLongClickListener(this);

        ImageView iconView = (ImageView) container.findViewById(R.id.SideBarItemIcon);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, indent, 0);
        iconView.setLayoutParams(params);

        TextView textView = (TextView) container.findViewById(R.id.SideBarItemText);
        // Long labels are cut to two lines that end in an ellipsis.
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        bindItem(itemId, container, iconView, textView, item);
    }

    /**
     * Stores the colors for later binds only; rows already bound keep theirs until updateView or
     * bindView runs again.
     */
    public void updateStyle(int accentColor, Color2 style) {
        this.accentColor = accentColor;
        this.style = style;
    }
}
