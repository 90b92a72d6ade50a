package app.callback;

/**
 * Told whether the user switched Bluetooth on when asked.
 */
public interface BluetoothEnableListener {

    void onBluetoothEnableResult(boolean enabled);
}
