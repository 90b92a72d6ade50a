/*
 * Extends Android's GATT callback with abstract connection-lifecycle hooks: connection start,
 * failure with a BleException, success with the GATT handle and status, and disconnection.
 */
package callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.clj.fastble.data.BleDevice;

import exception.BleException;

/**
 * Marks the class for API level 18, where Android's Bluetooth LE GATT classes appear, so lint
 * accepts their use.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleGattCallback extends BluetoothGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFailure(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisconnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status);

}
