package app.sensor;

/**
 * OrientationListener calls these only when the detected orientation changes (with reversed, each
 * state calls the other one).
 */
public interface OrientationCallback {
	
	public void onLandscape();
	public void onPortrait();
}
