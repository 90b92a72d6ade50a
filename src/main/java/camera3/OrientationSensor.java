/*
 * Turns rotation-vector and accelerometer events into two callbacks: an orientation code from 0 to
 * 3, and a shake. Rotation events become a roll angle in degrees. dispatchOrientation buckets the
 * roll and reports only when the bucket changes. Accelerometer events are compared with a stored
 * baseline, and shakes are reported at most once per two seconds. start registers with the
 * SensorManager and stop unregisters. The last code, the baseline and the last shake time persist
 * between events, and the last shake time is static, so all instances share it.
 */
package camera3;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class OrientationSensor implements SensorEventListener {

    private float lastX, lastY, lastZ;
    private boolean initialized;
    private Sensor accelerometer;

    private SensorManager sensorManager;
    private Sensor rotationSensor;

    /**
     * An int, so the conversion is coarse. Example: a roll of 1.5708 rad becomes about -89.5
     * degrees, which is code 1.
     */
    private final int DEG_FACTOR = -57;// negative approximation of 180/PI

    private Context context;
    private OrientationCallback listener;
    private final String TAG = OrientationSensor.class.getSimpleName();
    /**
     * Starts at 0, so the first qualifying shake always passes the two-second check.
     */
    private static long lastEventTime;
    /**
     * Starts at -1, so the first rotation event always reports a code.
     */
    private int orientation = -1;

    public OrientationSensor(Context context, OrientationCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Buckets: [-135,-45) gives 1, [45,135) gives 3, [-45,45) gives 0, and everything else,
     * including NaN, gives 2. Example: a roll of 100 gives 3. Repeats of the current code are not
     * reported.
     */
    private void dispatchOrientation(float roll) {
        if (roll >= -135 && roll < -45) {
            if (orientation != 1) {
                orientation = 1;
                listener.onOrientationChanged(orientation);
            }
        } else if (roll >= 45 && roll < 135) {
            if (orientation != 3) {
                orientation = 3;
                listener.onOrientationChanged(orientation);
            }
        } else if (roll >= 0 && roll < 45 || (roll >= -45 && roll < 0)) {
            if (orientation != 0) {
                orientation = 0;
                listener.onOrientationChanged(orientation);
            }
        } else {
            if (orientation != 2) {
                orientation = 2;
                listener.onOrientationChanged(orientation);
            }
        }
    }

    private void computeRotation(float[] values) {
        float[] matrix = new float[9];
        SensorManager.getRotationMatrixFromVector(matrix, values);
        float[] adjustedMatrix = new float[9];
        // Remap the axes (X, Z) before reading the orientation
        SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, adjustedMatrix);
        // This local array shadows the orientation field, which is set only in
        // dispatchOrientation.
        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedMatrix, orientation);
        // getOrientation yields azimuth, pitch and roll in radians; pitch is only logged and roll
        // decides the code.
        float pitch = orientation[1] * DEG_FACTOR;
        float roll = orientation[2] * DEG_FACTOR;
        Log.i(TAG, "pitch = " + pitch + "  roll = " + roll);
        dispatchOrientation(roll);
    }

    /**
     * The SensorManager is looked up once and kept, so start may be called again after stop. Any
     * exception during lookup or registration is logged and swallowed.
     */
    public void start() {
        try {
            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorManager != null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Unregisters this listener from every sensor at once.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                // Only the first four rotation-vector components are passed to the matrix
                // conversion.
                if (event.values.length > 4) {
                    float[] truncatedRotationVector = new float[4];
                    System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
                    computeRotation(truncatedRotationVector);
                } else {
                    computeRotation(event.values);
                }
                break;
            case Sensor.TYPE_ACCELEROMETER:
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // The first reading becomes the baseline, so no shake is measured against zero.
                if (!initialized) {
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    initialized = true;
                }

                float deltaX = Math.abs(lastX - x);
                float deltaY = Math.abs(lastY - y);
                float deltaZ = Math.abs(lastZ - z);
                final double shakeThreshold = 0.7;
                // Example: baseline x of 0.1 and a reading of 0.9 give a delta of 0.8, above 0.7.
                // The baseline moves only on such jumps, so slow drift accumulates until it
                // crosses the threshold.
                if (deltaX > shakeThreshold || deltaY > shakeThreshold || deltaZ > shakeThreshold) {
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    if (System.currentTimeMillis() - lastEventTime > 2000) {
                        lastEventTime = System.currentTimeMillis();
                        listener.onShake();
                    }
                }
                break;
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


}
