package app.ui.header;

/**
 * Listener for clicks on the switch view button.
 */
public interface SwitchViewListener {
	/**
	 * Event handler for switch view button click.
	 */
	void onSwitchViewClicked();
}
