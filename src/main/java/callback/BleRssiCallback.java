/*
 * Delivers a received signal strength reading as an int, or the failure.
 */
package callback;

import exception.BleException;

public abstract class BleRssiCallback extends BleBaseCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiReceived(int rssi);

}
