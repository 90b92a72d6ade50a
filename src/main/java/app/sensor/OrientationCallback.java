package app.sensor;

/**
 * OrientationListener calls these only when the detected orientation changes.
 */
public interface OrientationCallback {
	
	public void onUpright();
	public void onInverted();
}
