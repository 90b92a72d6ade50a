/*
 * Turns accelerometer and magnetometer readings into a portrait or landscape decision and reports
 * changes to a callback. start registers this listener for both sensors. onSensorChanged smooths
 * each reading, stores it, and recomputes orientation once both readings exist. A callback fires
 * only when the computed state differs from the last one reported, and the reversed flag swaps
 * which callback is called. stop clears the callback and unregisters this listener from the sensor
 * manager.
 */
package app.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationListener implements SensorEventListener {

	public enum Orientation {
		LANDSCAPE, PORTRAIT
	}

	/** state flag */
	private boolean listening = false;
	private boolean reversed = false;

	private Boolean available;
	private final Activity activity;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	protected float gravity[];
	protected float geomagnetic[];

	private float Rot[] = new float[9];
	private float I[] = new float[9];
	private float orientation[] = new float[3];

	private OrientationCallback listener;

	private OrientationListener.Orientation orientationState = null;
	private OrientationListener.Orientation oldState = null;

	public OrientationListener(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Applies exponential smoothing, moving each output value a quarter of the way toward the new
	 * input. Example: output 8 and input 12 give 8 + 0.25 * 4 = 9. When output is null, the first
	 * reading is returned unchanged and becomes the stored array.
	 */
	private float[] lowPass(float[] input, float[] output) {
		float ALPHA = 0.25f;

		if (output == null)
			return input;

		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	private void updateOrientation() throws Exception {
		if (gravity != null && geomagnetic != null) {

			// getRotationMatrix returns false when it cannot build a matrix, and the state then
			// stays unchanged.
			if (SensorManager.getRotationMatrix(Rot, I, gravity, geomagnetic)) {

				SensorManager.getOrientation(Rot, orientation);

				// Display Orientation
				int pitch = (int) Math.toDegrees(orientation[1]);
				int roll = (int) Math.toDegrees(orientation[2]);

				// Example: roll 10 gives portrait; roll 60 with pitch 40 gives portrait; roll 60
				// with pitch 10 gives landscape.
				if ((roll > -30 && roll < 30)) {
					orientationState = OrientationListener.Orientation.PORTRAIT;
				} else if (Math.abs(pitch) >= 30) {
					orientationState = OrientationListener.Orientation.PORTRAIT;
				} else {
					orientationState = OrientationListener.Orientation.LANDSCAPE;
				}

				// oldState starts as null, so the first computed state is always reported once.
				if (orientationState != null && !orientationState.equals(oldState)) {
					if (orientationState.equals(Orientation.PORTRAIT)) {
						if (reversed) {
							listener.onLandscape();
						} else {
							listener.onPortrait();
						}
					} else if (orientationState.equals(Orientation.LANDSCAPE)) {
						if (reversed) {
							listener.onPortrait();
						} else {
							listener.onLandscape();
						}
					}
					// Updated only after a report, so repeated identical states trigger no further
					// callbacks.
					oldState = orientationState;
				}
			}
		}
	}

	public boolean isAvailable() {
		if (available == null) {
			if (activity != null) {
				sensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);

				// Reports true when either of the two sensors exists.
				return (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null || sensorManager
						.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
			}
			available = false;
		}

		return available;
	}

	/**
	 * The callback is stored only if at least one of the two registrations succeeds.
	 */
	public void start(OrientationCallback pListener, boolean reversed) {
		this.reversed = reversed;
		sensorManager = (SensorManager) this.activity.getSystemService(Activity.SENSOR_SERVICE);
		if (this.sensorManager != null) {
			this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			if (accelerometer != null) {
				if (sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
					listener = pListener;
				}
			}
			if (magnetometer != null) {
				if (sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL)) {
					listener = pListener;
				}
			}
		}
	}

	public void stop() {
		listening = false;
		listener = null;
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Cloned so that the stored array is never the event's own values array, which the
			// first lowPass call would otherwise keep.
			gravity = lowPass(event.values.clone(), gravity);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			geomagnetic = lowPass(event.values.clone(), geomagnetic);
			break;
		default:
			// Other sensor types return here without recomputing orientation.
			return;
		}
		try {
			updateOrientation();
		}
		catch (Exception e) {
		}
	}

	/* unused */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
