/*
 * Callbacks for sidebar events; SidebarAdapter reports each row click through onItemClicked.
 */
package app.sidebar;

import app.menu.model.ItemKey;

public interface SidebarListener {

    void onItemClicked(ItemKey clickedKey);

    void setVisible(boolean visible);

    void setExpanded(boolean expanded);

    void setCheckable(boolean spinning);

}
