/*
 * Copies the name, flags and byte levels of a Synevel into fields when it is constructed, so the
 * getters afterwards never read the synevel again. The enabled and visible flags are derived from
 * the synevel and are not copied as they are.
 */
package app.menu.model;

import app.synevel.Synevel;

/**
 * A snapshot of a synevel's flags, read once in the constructor. Only state can change afterwards,
 * and only through clearState.
 */
public class CategoryFlags
{
	protected final String name;
	protected final boolean flagged;
	protected final boolean visible;
	protected final boolean enabled;
	protected final byte group;
	protected final byte sortOrder;
	protected final boolean hidden;
	protected final byte type;
	protected final byte columns;
	/**
	 * The only field that is not final; clearState can reset it to 0.
	 */
	protected byte state;
	protected final byte layout;
	
	public byte getSortOrder() {
		return this.sortOrder;
	}
	
	public String getName() {
		return this.name;
	}
	
	public byte getGroup() {
		return this.group;
	}
	
	public byte getState() {
		return this.state;
	}
	
	public byte getType() {
		return this.type;
	}
	
	public byte getColumns() {
		return this.columns;
	}
	
	public byte getLayout() {
		return this.layout;
	}
	
	public boolean isHidden() {
		return this.hidden;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public boolean isFlagged() {
		return this.flagged;
	}
	
	public void clearState() {
		this.state = 0;
	}
	
	/**
	 * The type must be read before enabled and visible are computed, because both depend on it.
	 * For example, type 12 with isFlagB true still gives enabled false.
	 */
	public CategoryFlags(final Synevel synevel) {
		super();
		this.name = synevel.getExtendedName();
		this.state = synevel.getLevelD();
		this.type = synevel.getLevelE();
		// Type 12 forces both enabled and visible to false, whatever the synevel reports.
		this.enabled = (synevel.isFlagB() && this.type != 12);
		this.visible = (synevel.isFlagC() && this.type != 12);
		this.layout = synevel.getLevelF();
		this.group = synevel.getLevelG();
		this.hidden = synevel.isFlagH();
		this.columns = synevel.getLevelI();
		this.flagged = synevel.isFlagJ();
		this.sortOrder = synevel.getLevelK();
	}
}
