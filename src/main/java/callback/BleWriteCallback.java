/*
 * Reports a successful write with its bytes, or the write failure.
 */
package callback;

import exception.BleException;

public abstract class BleWriteCallback extends BleBaseCallback {

    public abstract void onWriteSuccess(byte[] data);

    public abstract void onWriteFailure(BleException exception);

}
