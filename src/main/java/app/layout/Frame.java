package app.layout;

import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Color2;
import event.EventInfo;

/**
 * EventInfo with menu-tree-changed, expanded and modified flags, selected keys, a root color and a navigator.
 */
public interface Frame extends EventInfo {

	public boolean isMenuTreeChanged();

	public boolean isExpanded();

	public boolean isModified();

	public ItemKey[] getSelectedKeys();

	public Color2 getRootScreen();

	public PreparedMenuHierarchy getNavigator();

}
