/*
 * Android Handler carrying a paused flag that nothing in this class reads.
 */
package app.ui5;

import android.os.Handler;

public class PausableHandler extends Handler {
	private boolean paused= false;
	public boolean getPaused(){
		return paused;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

}
