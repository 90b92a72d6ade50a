package app.layout;

import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Color2;
import event.EventInfo;

/**
 * EventInfo with marked, expanded and modified flags, child keys, a root color and a navigator.
 */
public interface Frame extends EventInfo {

	public boolean isMarked();

	public boolean isExpanded();

	public boolean isModified();

	public ItemKey[] getSelectedKeys();

	public Color2 getRootScreen();

	public PreparedMenuHierarchy getNavigator();

}
