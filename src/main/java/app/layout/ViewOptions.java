/*
 * Holds a named, labelled set of view switches (sortable, visible, required, editable). All are
 * fixed in final fields at construction and only read through getters.
 */
package app.layout;

public class ViewOptions {

	private final String name;
	private final String label;
	private final boolean sortable;
	private final boolean visible;
	private final boolean required;
	private final boolean editable;

	/**
	 * The booleans come in the order sortable, visible, required, editable, which differs from the
	 * getter order, so positional calls must follow this signature.
	 */
	public ViewOptions(String name, String label, boolean sortable, boolean visible, boolean required, boolean editable) {
		this.name = name;
		this.label = label;
		this.sortable = sortable;
		this.visible = visible;
		this.required = required;
		this.editable = editable;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isSortable() {
		return sortable;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isRequired() {
		return required;
	}
}
