/*
 * Receives orientation codes 0 to 3 and shake notifications from OrientationSensor.
 */
package camera3;

public interface OrientationCallback {
    void onOrientationChanged(int orientation);
    void onShake();
}
