/*
 * Base for sortable menu entries that holds the display fields shared by categories, synevels,
 * hierarchy nodes and id entries. compareTo orders entries by priority from high to low, then by
 * name, then by subtext, and on a full tie puts a PreparedSynevel before a PreparedCategory.
 * getEffectiveIcon and getSpokenName each choose between a stored value and an alternative.
 */
package app.menu.model;

import app.index.Sortable;
import app.util.StringUtil;

public abstract class PreparedEntry implements Sortable
{
	protected final String hotkey;
	protected final String subtext;
	protected final short icon;
	protected final long priority;
	protected final String name;
	protected final Object data;
	protected final Integer id;
	protected final String voiceCommand;
	protected final Short iconOverride;
	protected final String spokenName;
	protected final boolean useNameAsVoiceCommand;

	/**
	 * The hotkey is stored upper-cased; a null hotkey stays null.
	 */
	public PreparedEntry(final Object data, final String name, final String subtext, final Integer id, final String hotkey, final short icon, final long priority, final String voiceCommand, final Short iconOverride, final String spokenName, final boolean useNameAsVoiceCommand) {
		super();
		this.data = data;
		this.name = name;
		this.subtext = subtext;
		if (hotkey != null) {
			this.hotkey = hotkey.toUpperCase();
		}
		else {
			this.hotkey = null;
		}
		this.icon = icon;
		this.priority = priority;
		this.id = id;
		this.voiceCommand = voiceCommand;
		this.iconOverride = iconOverride;
		this.spokenName = spokenName;
		this.useNameAsVoiceCommand = useNameAsVoiceCommand;
	}

	public Integer getId() {
		return this.id;
	}

	public String getHotkey() {
		return this.hotkey;
	}

	public short getIcon() {
		return this.icon;
	}

	/**
	 * Higher priority sorts first: comparing an entry of priority 10 with one of priority 3 gives
	 * -1 for the 10. A null name on this entry leaves n at 0, so the subtext decides. o must be a
	 * PreparedEntry, or the cast throws ClassCastException.
	 */
	@Override
	public int compareTo(final Object o) {
		int n = 0;
		if (o != null) {
			final PreparedEntry preparedEntry = (PreparedEntry)o;
			if (preparedEntry.getPriority() != this.getPriority()) {
				n = ((preparedEntry.getPriority() > this.getPriority()) ? 1 : -1);
			}
			else {
				if (this.name != null) {
					n = StringUtil.compareStrings(this.name, preparedEntry.name);
				}
				if (n == 0) {
					if (this.subtext != null) {
						n = StringUtil.compareStrings(this.subtext, preparedEntry.subtext);
					}
					if (n == 0) {
						// on equal names, categories sort after movelets
						if (this instanceof PreparedCategory && o instanceof PreparedSynevel) {
							n = 1;
						}
						else if (this instanceof PreparedSynevel && o instanceof PreparedCategory) {
							n = -1;
						}
					}
				}
			}
		}
		return n;
	}

	public Object getData() {
		return this.data;
	}

	public long getPriority() {
		return this.priority;
	}

	/**
	 * An override gets the same 228 (0xE4) offset that the subclasses add to icon bytes, so
	 * override 5 gives 233. Without an override, the stored icon is returned as it was given.
	 */
	public short getEffectiveIcon() {
		short n;
		if (this.iconOverride != null) {
			n = (short)(this.iconOverride + 0xE4);
		}
		else {
			n = this.icon;
		}
		return n;
	}

	public String getVoiceCommand() {
		return this.voiceCommand;
	}

	public String getIdString() {
		String string;
		if (this.id != null) {
			string = this.id.toString();
		}
		else {
			string = "";
		}
		return string;
	}

	public String getSubtext() {
		return this.subtext;
	}

	/**
	 * The id is appended only when withId is true and an id is set.
	 */
	public String formatName(final boolean withId) {
		String name;
		if (withId && this.id != null) {
			name = this.name + " (" + this.id + ")";
		}
		else {
			name = this.name;
		}
		return name;
	}

	/**
	 * When the flag is off, this returns spokenName, which may be null.
	 */
	public String getSpokenName() {
		String name;
		if (this.useNameAsVoiceCommand) {
			name = this.name;
		}
		else {
			name = this.spokenName;
		}
		return name;
	}

	public boolean isUseNameAsVoiceCommand() {
		return this.useNameAsVoiceCommand;
	}
}
