/*
 * Wraps one ChoiceOption as a selectable answer. Code and label are read from the option on each
 * call, while key and preset are copied once. An option marked primary starts selected.
 */
package app.answers;

import app.form4.ChoiceOption;

public class AnswerItem {
	private ChoiceOption source;
	private String key;
	private boolean preset;
	private boolean selected;
	
	public AnswerItem(ChoiceOption source) {
		this.source = source;
		this.key = source.getDisplayText();
		this.preset = source.isUseLabel();
		if(this.source.isPrimary()) {
			this.selected = true;
		}
	}
	
	public String getCode() {
		return source.getValue();
	}
	
	public String getLabel() {
		return source.getLabel();
	}
	
	public String getKey() {
		return key;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isPreset() {
		return this.preset;
	}
	
}
