/*
 * Receives changes in scanning state and each device found.
 */
package callback;

import com.clj.fastble.data.BleDevice;

public interface BleScanObserver {

    void onScanStateChanged(boolean isScanning);

    void onDeviceFound(BleDevice bleDevice);

}
