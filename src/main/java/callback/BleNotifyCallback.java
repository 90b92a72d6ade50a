/*
 * Reports whether notification setup succeeded and delivers each changed characteristic value as
 * raw bytes.
 */
package callback;

import exception.BleException;

public abstract class BleNotifyCallback extends BleBaseCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);

}
