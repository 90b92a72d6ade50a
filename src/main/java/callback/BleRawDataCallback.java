/*
 * Delivers raw data bytes along with their type and accuracy integers, or the failure.
 */
package callback;

import exception.BleException;

public abstract class BleRawDataCallback extends BleBaseCallback {

    public abstract void onRawDataRead(int type, int accuracy, byte[] data);

    public abstract void onFailure(BleException exception);

}
