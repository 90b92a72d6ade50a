/*
 * Scan observer that must handle the finished device list; the per-device onScanning hook is
 * optional and empty by default.
 */
package callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback implements BleScanObserver {

    public void onScanning(BleDevice result) {
    }

    public abstract void onScanFinished(List<BleDevice> scanResultList);

}
