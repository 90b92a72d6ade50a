/*
 * Turns a PreparedMenuHierarchy into a collapsible sidebar tree and keeps its expansion, selection
 * and scroll position across key changes and rebuilds. addRootNode walks the hierarchy depth first
 * and gives each node the next Long id, 0 for the root, storing its SidebarNode in itemsById, the
 * table the adapter also reads. applyKeys turns a path of ItemKeys into expanded ancestors and one
 * selected node; restoreSelection then scrolls to it. reloadTree snapshots the expanded keys,
 * visible row ids and row count, rebuilds the tree, and uses those snapshots to keep the view near
 * where it was.
 */
package app.sidebar;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cc.InMemoryTreeStateManager;
import cc.TreeBuilder;
import cc.TreeNodeInfo;
import cc.TreeStateManager;
import cc.TreeViewList;

import app.core2.ZenlaroClientProxy;
import app.icon.IconSize;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.ui.style.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Sidebar tree list built from a {@link PreparedMenuHierarchy} via {@link cc.InMemoryTreeStateManager}
 * and backed by a {@link SidebarAdapter}.
 * <p>
 * Every node gets a {@link Long} id; its {@link SidebarNode} is kept in a table under that id.
 * Clicking a collapsed row that has children expands it.
 */
public class SidebarListView extends TreeViewList {
    private static final String TAG = SidebarListView.class.getSimpleName();
    private final Activity activity;
    private final Hashtable<Long, SidebarNode> itemsById;
    private final SidebarListener itemListener;
    private SidebarAdapter adapter;
    private TreeStateManager<Long> nodeTree;
    /**
     * The next id to assign; after a build it equals the number of nodes.
     */
    private int nodeCounter;
    private int indentWidth;
    private Color2 style;
    private Canvas2 config;
    /**
     * Keys, not ids, are saved because a rebuild hands out ids again from 0.
     */
    private List<ItemKey> expandedKeys;
    private Long selectedId;
    /**
     * Row ids and row count on screen just before the last reload; restoreSelection(true) compares
     * against them.
     */
    private List<Long> visibleIds;
    private int previousCount;
    private int selectedPosition;

    public SidebarListView(Context baseContext, PreparedMenuHierarchy root, ItemKey[] selectedKeys,
                           boolean showDetails, SidebarListener callback, Color2 style, Canvas2 config, ValueSource issuers) {
        super(baseContext);
        nodeTree = null;
        nodeCounter = 0;
        // Replaced further down by the icon size scaled to the screen density.
        indentWidth = 30;
        itemsById = new Hashtable<>();
        expandedKeys = new ArrayList<>();
        visibleIds = new ArrayList<>();
        previousCount = 0;
        selectedId = 0L;
        selectedPosition = 0;
        setContentDescription("SidebarListView");
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.activity = ZenlaroClientProxy.getInstance().getActivity();
        this.itemListener = callback;
        this.config = config;
        this.style = style;

        nodeTree = new InMemoryTreeStateManager<>();
        addRootNode(root, new TreeBuilder<>(nodeTree));
        // The tree starts with only the root's direct children open, before applyKeys opens more.
        nodeTree.collapseChildren(0L);
        nodeTree.expandDirectChildren(0L);
        setChoiceMode(CHOICE_MODE_SINGLE);

        // The choice mode 1 given here matches CHOICE_MODE_SINGLE. Keys are applied before the
        // adapter is attached.
        adapter = new SidebarAdapter(activity, this, itemsById, 1, nodeTree, callback, config.getAccentColor(), style, showDetails);
        applyKeys(selectedKeys, false);
        setAdapter(adapter);
        setCacheColorHint(0);
        setBackgroundColor(0);
        setCollapsible(true);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.indentWidth = IconSize.sizeR1.scale(displayMetrics.density);
        setIndentWidth(indentWidth);

        int accentColor = config.getAccentColor();
        setExpandedDrawable(ViewFactory.createTriangleIconDrawable(getContext(), true, indentWidth, accentColor));
        setCollapsedDrawable(ViewFactory.createTriangleIconDrawable(getContext(), false, indentWidth, accentColor));

        setBackgroundColor(0);
        restoreSelection(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    private void addChildNodes(PreparedMenuHierarchy parent[], TreeBuilder<Long> childNodes, int level) {
        for (int i = 0; i < parent.length; i++) {
            // Ids follow depth-first order, and level is the depth, which sequentiallyAddNextNode
            // expects. For example: root 0, its first child 1, that child's child 2, the root's
            // second child 3.
            long nodeId = nodeCounter++;
            SidebarNode thisNode = new SidebarNode(parent[i], parent[i].isLoaded());
            itemsById.put(nodeId, thisNode);
            childNodes.sequentiallyAddNextNode(nodeId, level);

            if (parent[i].getChildren().length > 0) {
                addChildNodes(parent[i].getChildren(), childNodes, level + 1);
            }
        }
    }

    private void addRootNode(PreparedMenuHierarchy rootNode, TreeBuilder<Long> childNodes) {
        nodeCounter = 0;
        long nodeId = nodeCounter++;
        SidebarNode thisNode = new SidebarNode(rootNode, rootNode.isLoaded());
        itemsById.put(nodeId, thisNode);
        Log.d(TAG, "sequentiallyAddNextNode(id, 0): " + nodeId + ", " + 0 + " for: " + rootNode.formatName(true));
        childNodes.sequentiallyAddNextNode(nodeId, 0);
        addChildNodes(rootNode.getChildren(), childNodes, 1);
        Log.d(TAG, "NUM ADDED SIDEBARITEMS: " + nodeCounter);
    }

    private void expandParents(Long id) {
        // Opens this node's own children, then climbs through each parent until level 0, so every
        // ancestor is expanded and the node shows in the list.
        TreeNodeInfo<Long> populatedNode = nodeTree.getNodeInfo(id);
        nodeTree.expandDirectChildren(populatedNode.getId());
        if (populatedNode.getLevel() != 0) {
            expandParents(nodeTree.getParent(id));
        }
    }

    /**
     * Position in nodeTree.getVisibleList() order. Id 0 and any id that is not found both return 0, so a
     * missing id scrolls to the root.
     */
    private int findViewPosition(Long id) {
        Log.d(TAG, "findViewPosInTree for node: " + id);
        if (id == 0L) {
            return 0;
        }

        int pos = 0;
        for (Long currentId : nodeTree.getVisibleList()) {
            if (id.longValue() == currentId.longValue()) {
                return pos;
            }
            pos++;
        }
        return 0;
    }

    private List<ItemKey> getExpandedKeys() {
        // Built fresh from the tree's current state on each call, with the root first when it is
        // expanded.
        List<ItemKey> keys = new ArrayList<>();

        long rootId = 0;
        if (nodeTree.getNodeInfo(rootId).isExpanded()) {
            keys.add(itemsById.get(rootId).getKey());
        }

        collectKeys(nodeTree.getChildren(rootId), keys);
        return keys;
    }

    /**
     * Returns the list size when the id is absent; for example, 3 for a missing id among three
     * siblings.
     */
    private int indexOf(List<Long> nodeChildren, Long similarId) {
        int pos = 0;
        for (Long nodeId : nodeChildren) {
            if (nodeId.longValue() == similarId.longValue()) {
                return pos;
            }
            pos++;
        }
        return pos;
    }

    private List<Long> getVisibleIds() {
        List<Long> ids = new ArrayList<>();
        // Only rows currently laid out as child views are read, not the whole visible list. Each
        // row's tag is its node id.
        int numItems = getChildCount();

        for (int i = 0; i < numItems; i++) {
            View view = getChildAt(i);
            if (view != null) {
                Long oldId = (Long) view.getTag();
                Log.d(TAG, "old visible Node: " + oldId + " , " + itemsById.get(oldId).getText(true));
                ids.add(oldId);
            }
        }
        return ids;
    }

    /**
     * Ids are compared when both keys have one, and paths when neither does. A key with an id
     * never matches one without, two nulls match, and a single null matches nothing.
     */
    private boolean keysMatch(ItemKey key1, ItemKey key2) {
        boolean sameKeys = false;
        if (key1 != null && key2 != null) {
            if (key1.hasId() && key2.hasId()) {
                sameKeys = key1.getId().equals(key2.getId());
            } else if (!(key1.hasId() || key2.hasId())) {
                sameKeys = Arrays.equals(key1.getPath(), key2.getPath());
            }
        } else {
            sameKeys = key1 == key2;
        }
        return sameKeys;
    }

    /**
     * Compares by value, so distinct Long objects holding the same number match.
     */
    private boolean containsId(List<Long> idList, Long searchKey) {
        for (Long validId : idList) {
            if (validId.longValue() == searchKey.longValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Descends into every node for which isWithChildren() holds, whether or not that node itself was recorded.
     */
    private void collectKeys(List<Long> nodeChildren, List<ItemKey> keyAccumulator) {
        for (Long nodeId : nodeChildren) {
            TreeNodeInfo<Long> populatedNode = nodeTree.getNodeInfo(nodeId);
            if (populatedNode.isExpanded()) {
                keyAccumulator.add(itemsById.get(nodeId).getKey());
            }

            if (populatedNode.isWithChildren()) {
                List<Long> nestedList = nodeTree.getChildren(nodeId);
                collectKeys(nestedList, keyAccumulator);
            }
        }
    }

    private void clearSelection() {
        for (Map.Entry<Long, SidebarNode> entry : itemsById.entrySet()) {
            entry.getValue().setSelected(false);
        }
    }

    private void restoreSelection(boolean preferPrevHierarchyDepth) {
        // Computed before either branch, from the selected id's place in the current visible
        // order.
        selectedPosition = findViewPosition(selectedId);
        Log.d(TAG, "SelectedViewPosition: " + selectedPosition);

        if (preferPrevHierarchyDepth) {
            // After a reload, if the selected node was among the rows shown before, the first of
            // those rows goes back to the top. Ids are given by depth-first position, so this
            // keeps the same rows in view when the hierarchy keeps its shape.
            if (containsId(visibleIds, selectedId)) {
                setSelection(findViewPosition(visibleIds.get(0)));
            } else {
                Long parentId = null;
                // A failed parent lookup is treated the same as having no parent.
                try {
                    parentId = nodeTree.getParent(selectedId);
                } catch (Exception e) {
                }

                if (parentId == null) {
                    setSelection(selectedPosition);
                } else {
                    int currentSelectedSiblingPos = indexOf(nodeTree.getChildren(parentId), selectedId);
                    // Scrolls to the parent when the node's place among its siblings fits within
                    // the earlier row count; a third child with ten earlier rows gives 3 <= 10.
                    // Otherwise it scrolls to the node itself.
                    if (currentSelectedSiblingPos + 1 <= previousCount) {
                        int viewPos = findViewPosition(parentId);
                        setSelection(viewPos);
                        Log.d(TAG, "treeViewSetSelection to viewPos: " + viewPos);
                    } else {
                        Log.d(TAG, "treeViewSetSelection to currentSelectedViewPos: " + selectedPosition);
                        setSelection(selectedPosition);
                    }
                }
            }
        } else {
            List<Long> visibleIds = getVisibleIds();
            // Without a reload, it scrolls only when the selected row is not among the rows on
            // screen.
            if (!containsId(visibleIds, selectedId)) {
                setSelection(selectedPosition);
            }
        }
    }

    private void applyKeys(ItemKey[] selectedKeys, boolean restoreExpanded) {
        if (restoreExpanded) {
            // Each saved key expands its node's children and every ancestor, reopening what was
            // open before.
            for (ItemKey key : expandedKeys) {
                Map.Entry<Long, SidebarNode> entry = findEntryByKey(key);
                if (entry != null) {
                    expandParents(entry.getKey());
                }
            }
        }

        if (selectedKeys != null) {
            // An empty key path selects the root; a null path leaves the selection unchanged.
            if (selectedKeys.length == 0) {
                clearSelection();
                itemsById.get(0L).setSelected(true);
                selectedId = 0L;
                selectedPosition = 0;
            }

            Log.d(TAG, "keys.length: " + selectedKeys.length);
            for (int i = 0; i < selectedKeys.length; i++) {
                Log.d(TAG, "Key[" + i + "]: " + selectedKeys[i]);
                Log.d(TAG, "Key[" + i + "]: " + findEntryByKey(selectedKeys[i]));
            }

            // Every key but the last only expands its node. The last key, if found, becomes the
            // single selected node; if it is not found, selectedId keeps its old value.
            for (int i = 0; i < selectedKeys.length; i++) { // for each path top down
                if (i == selectedKeys.length - 1) {
                    Map.Entry<Long, SidebarNode> entry = findEntryByKey(selectedKeys[i]);
                    if (entry != null) {
                        Log.d(TAG, "Found Entry: (expandParents, selected): " + entry.getValue().getText(true));
                        Log.d(TAG, "CurrentSelectedNode: " + entry.getKey() + " , " + entry.getValue().getText(true));
                        clearSelection();
                        selectedId = entry.getKey();
                        entry.getValue().setSelected(true);
                        expandParents(entry.getKey());
                    }
                } else {
                    Map.Entry<Long, SidebarNode> entry = findEntryByKey(selectedKeys[i]);
                    if (entry != null) {
                        Log.d(TAG, "Found Entry (expandParents): " + entry.getValue().getText(true));
                        expandParents(entry.getKey());
                    }
                }
            }
        }
    }

    public Map.Entry<Long, SidebarNode> findEntryByKey(ItemKey searchKey) {
        // Linear scan over the table. Hashtable iteration order is unspecified, so when several
        // nodes match, which one is returned is not fixed.
        for (Map.Entry<Long, SidebarNode> entry : itemsById.entrySet()) {
            ItemKey containerKey = entry.getValue().getKey();
            if (keysMatch(containerKey, searchKey)) {
                return entry;
            }
        }
        return null;
    }

    public void updateConfig(Canvas2 config, Color2 style) {
        // The config kept here supplies the accent color for the adapter that reloadTree builds.
        this.config = config;
        this.style = style;
        adapter.updateStyle(config.getAccentColor(), style);
    }

    public void setKeys(ItemKey[] selectedKeys) {
        // Expanded keys are captured before applyKeys changes the tree.
        expandedKeys = getExpandedKeys();
        applyKeys(selectedKeys, true);
        restoreSelection(false);
    }

    public void reloadTree(PreparedMenuHierarchy rootNode, ItemKey[] selectedKeys, boolean showDetails) {
        expandedKeys = getExpandedKeys();
        visibleIds = getVisibleIds();
        // The snapshots are taken while the old adapter is still attached, since they read the
        // rows currently shown.
        previousCount = getChildCount();

        setAdapter(null);
        nodeTree.clear();
        itemsById.clear();

        addRootNode(rootNode, new TreeBuilder<>(nodeTree));
        nodeTree.collapseChildren(0L);
        nodeTree.expandDirectChildren(0L);
        applyKeys(selectedKeys, true);

        // A new adapter is built because the old one holds the previous showDetails value.
        adapter = new SidebarAdapter(activity, this, itemsById, 1, nodeTree, itemListener, config.getAccentColor(), style, showDetails);
        setAdapter(adapter);

        restoreSelection(true);
    }

    /**
     * Returns this view itself, typed as ListView.
     */
    public ListView getListView() {
        return this;
    }
}
