/*
 * Boolean flag whose setter marks it changed; observers hear of it only through notifyObservers.
 */
package app.ui5;

import java.util.Observable;

public class ObservableFlag extends Observable {
	private boolean enabled = false;
	public boolean getEnabled(){
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		super.setChanged();
	}
}
