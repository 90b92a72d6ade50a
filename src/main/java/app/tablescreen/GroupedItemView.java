/*
 * Base class for scrolling screens whose items are either plain views or members of horizontal
 * groups. addItemView inserts at the same index into the views list and into the parent. Each
 * group header gets a HorizontalGroupLayout, and each member gets a hidden placeholder in the
 * parent while the member view itself is kept for its group. Groups touched by inserts or removals
 * are queued in pendingGroupIds, and bindGroups later rebuilds those groups, or all of them, from
 * the FormLayout. Callers therefore add or remove items first and bind afterwards.
 */
package app.tablescreen;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.demo.R;

import app.form4.FormLayout;
import app.form4.FormViewOptions;
import app.form4.HorizontalGroupItem;
import app.model2.Border;
import app.model2.Color2;
import app.model4.GroupDataSource;
import app.radio.BaseScreenView;
import app.radio.HorizontalGroupLayout;
import screen.ScreenHandler;
import app.screen2.ScrollingScreenView;
import app.text.TextMetrics;
import app.text.TextWidthMeasurer;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;
import app.events3.ErrorLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public abstract class GroupedItemView extends ScrollingScreenView implements TextWidthMeasurer {
    /**
     * Runs parallel to the parent's children: entry i matches child i, with member views stored
     * here and their placeholders in the parent.
     */
    protected final List<View> views = new ArrayList();
    /**
     * Group layouts by group id; a header adds its entry and removing the header deletes it.
     */
    protected final Hashtable<Byte, HorizontalGroupLayout> groupViews = new Hashtable();
    protected int lastGroupIndex = -1;
    /**
     * Ids of groups whose members changed since the last bind; each id appears at most once.
     */
    protected List<Byte> pendingGroupIds = new ArrayList();
    protected Size2 theme;

    protected GroupedItemView(View view, FormViewOptions options, boolean isDialog, ScreenHandler handler, BaseScreenView baseScreen, ErrorLog errorLog, boolean scrollable, Size2 theme) {
        super(view, options, isDialog, handler, baseScreen, errorLog, scrollable);
        this.theme = theme;
    }

    /**
     * Ids without a layout are skipped, for example members whose header has not been added yet.
     * Otherwise the layout's end and start align borders become margins and padding, and the
     * group's grid is rebuilt from views.
     */
    protected void bindGroup(FormLayout layout, byte groupId) {
        HorizontalGroupLayout groupLayout = this.groupViews.get(groupId);
        if (groupLayout != null) {
            Border margins = layout.getEndAlignFor(groupId);
            Border padding = layout.getStartAlignFor(groupId);
            ViewStyleHelper.applyMarginsToViews(margins, groupLayout);
            ViewStyleHelper.applyPaddingToViews(padding, groupLayout);
            HorizontalGroupItem[][] items = layout.buildItemGrid(groupId, computeOffset(this.theme, this.screenData, layout, groupId), this, ViewTreeHelper.getInstance());
            groupLayout.rebuild(items, this.views);
        }
    }

    protected void bindGroups(FormLayout layout, boolean all) {
        // With all false and nothing queued, nothing happens. With all true, every known group is
        // bound and the queue is left as it is.
        if (all || this.pendingGroupIds.size() != 0) {
            if (all) {
                Enumeration keys = this.groupViews.keys();

                while(keys.hasMoreElements()) {
                    Byte groupId = (Byte)keys.nextElement();
                    this.bindGroup(layout, groupId);
                }
            } else {
                for(int index = 0; index < this.pendingGroupIds.size(); ++index) {
                    this.bindGroup(layout, this.pendingGroupIds.get(index));
                }

                // The queue is cleared even for ids that had no layout to bind.
                this.pendingGroupIds.clear();
            }
        }

    }

    @Override
    public int measure(String text, Color2 color) {
        return TextMetrics.computeWidth(text, color, this.getContext());
    }

    /**
     * The index must lie between 0 and the current list size, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    protected void addItemView(ViewGroup parent, GroupDataSource source, FormLayout layout, int index) {
        byte groupId = source.getGroupId(index);
        boolean groupHeader = source.isGroupHeader(index);
        boolean groupMember = source.isGroupMember(index);
        View styledView;
        if (groupHeader) {
            HorizontalGroupLayout groupLayout = new HorizontalGroupLayout(this.getContext(), this.getItemViews(layout, groupId), false, layout.mapFillViewport(groupId), layout.mapGroupKind(groupId));
            groupLayout.setTag("HORGROUP");
            // The plain tag marks the kind of entry and the keyed tag holds the group id;
            // removeItemView reads both.
            groupLayout.setTag(R.id.tag_group_id, groupId);
            ViewStyleHelper.setBackgroundShape(groupLayout, layout.hasBackground(index), layout.getBackgroundColor(index), layout.getBackgroundShape(index), UiDimens.cornerRadiusSmall);
            this.groupViews.put(groupId, groupLayout);
            // The header's layout takes the slot in both the list and the parent, and gets no
            // per-item margins or padding.
            this.views.add(index, groupLayout);
            parent.addView(groupLayout, index);
            styledView = null;
        } else if (groupMember) {
            View itemView = this.createItemView(index);
            Byte boxedGroupId = groupId;
            itemView.setTag("HORGROUPITEM");
            itemView.setTag(R.id.tag_group_id, boxedGroupId);
            this.views.add(index, itemView);
            // Queues the group for the next bindGroups, since the new member only reaches its
            // layout when the grid is rebuilt.
            if (!this.pendingGroupIds.contains(boxedGroupId)) {
                this.pendingGroupIds.add(boxedGroupId);
            }

            styledView = itemView;
            // hidden placeholder keeps the parent's child positions in step with the item list
            View placeholder = new View(this.getContext());
            placeholder.setVisibility(View.GONE);
            parent.addView(placeholder, index);
        } else {
            View itemView = this.createItemView(index);
            itemView.setTag("NORMALITEM");
            this.views.add(index, itemView);
            parent.addView(itemView, index);
            styledView = itemView;
        }

        if (styledView != null) {
            ViewStyleHelper.applyMarginsToViews(source.getMargins(index), styledView);
            ViewStyleHelper.applyPaddingToViews(source.getPadding(index), styledView);
        }

    }

    /**
     * Subclasses build the view for item index; it is called for members and plain items but not
     * for headers.
     */
    protected abstract View createItemView(int index);

    protected HorizontalGroupItem[][] getItemViews(FormLayout layout, byte groupId) {
        return layout.buildItemGrid(groupId, computeOffset(this.theme, this.screenData, layout, groupId), this, ViewTreeHelper.getInstance());
    }

    /**
     * Removing a header forgets its group layout, and removing a member queues its group for a
     * rebuild; both lists then drop the same index, so they stay aligned.
     */
    protected void removeItemView(ViewGroup parent, int index) {
        View view = this.views.get(index);
        String tag = (String)view.getTag();
        if (StringUtil.equalsNullSafe(tag, "HORGROUP")) {
            Byte groupId = (Byte)view.getTag(R.id.tag_group_id);
            this.groupViews.remove(groupId);
        } else if (StringUtil.equalsNullSafe(tag, "HORGROUPITEM")) {
            Byte groupId = (Byte)view.getTag(R.id.tag_group_id);
            if (!this.pendingGroupIds.contains(groupId)) {
                this.pendingGroupIds.add(groupId);
            }
        }

        // the parent holds a member's placeholder at the same index, not the member view
        parent.removeViewAt(index);
        this.views.remove(index);
    }
}
