/*
 * Joins connection callbacks with scan observation; onDeviceReady is optional and does nothing
 * unless overridden.
 */
package callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleGattDeviceCallback extends BleGattCallback implements BleScanObserver {

    public void onDeviceReady(BleDevice bleDevice) {
    }

    public abstract void onDeviceDisconnected(BleDevice bleDevice);

}
