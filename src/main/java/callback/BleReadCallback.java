/*
 * Read callback that signals the start, then either the bytes read or a BleException.
 */
package callback;

import exception.BleException;

public abstract class BleReadCallback extends BleBaseCallback {

    public abstract void onReadStart();

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);

}
