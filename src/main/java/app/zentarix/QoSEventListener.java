package app.zentarix;

/**
 * Receives events of the QoS monitoring.
 */

public interface QoSEventListener {
	/**
	 * data is null for ticks and checks; for rate violations it holds the measured rate and the
	 * limit as Floats.
	 */
	void onEvent(byte event, Object[] data);
}
