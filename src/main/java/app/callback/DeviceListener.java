/*
 * Callback that receives discovered Bluetooth devices and the end of discovery.
 */
package app.callback;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {
    void onDiscoveryFinished();

    void onDeviceFound(BluetoothDevice device);
}
