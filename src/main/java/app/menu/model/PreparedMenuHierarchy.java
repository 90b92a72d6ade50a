/*
 * A lazily expanded menu node: its ItemKey is held as the entry's data, and its children stay
 * unset until setChildren supplies them, while markLoaded records that loading was done.
 * getChildren returns an empty array rather than null before children are set. getItem asks the
 * CustomizationManager for the icon on each call.
 */
package app.menu.model;

import app.customization.CustomizationManager;

public class PreparedMenuHierarchy extends PreparedEntry
{
	private final CustomizationManager registry;
	private PreparedMenuHierarchy[] children;
	private boolean loaded;
	
	/**
	 * Adds 228 to the icon byte and delegates to the short constructor, which stores the icon
	 * unchanged.
	 */
	public PreparedMenuHierarchy(final CustomizationManager registry, final ItemKey itemKey, final String name, final String subtext, final Integer count, final String hotkey, final byte icon, final long priority, final String spokenName, final boolean useNameAsVoiceCommand) {
		this(registry, itemKey, name, subtext, count, hotkey, (short)(icon + 228), priority, spokenName, useNameAsVoiceCommand);
	}
	
	public PreparedMenuHierarchy[] getChildren() {
		PreparedMenuHierarchy[] children;
		if (this.children == null) {
			children = new PreparedMenuHierarchy[0];
		}
		else {
			children = this.children;
		}
		return children;
	}
	
	public Object getItem() {
		return this.registry.getIcon(this.icon);
	}
	
	/**
	 * The cast holds because both constructors pass the ItemKey as data.
	 */
	public ItemKey getItemKey() {
		return (ItemKey)this.data;
	}
	
	public boolean isLoaded() {
		return this.loaded;
	}
	
	public void markLoaded() {
		this.loaded = true;
	}
	
	public void setChildren(final PreparedMenuHierarchy[] children) {
		this.children = children;
	}
	
	@Override
	public String toString() {
		return "PreparedMenuHierarchy=[name=" + this.name + "; subtext=" + this.subtext + "; hotkey=" + this.hotkey + "; icon=" + this.icon + "; priority=" + this.priority + "]";
	}
	
	public PreparedMenuHierarchy(final CustomizationManager registry, final ItemKey itemKey, final String name, final String subtext, final Integer count, final String hotkey, final short icon, final long priority, final String spokenName, final boolean useNameAsVoiceCommand) {
		super(itemKey, name, subtext, count, hotkey, icon, priority, null, null, spokenName, useNameAsVoiceCommand);
		this.children = null;
		this.loaded = false;
		this.registry = registry;
	}
}
