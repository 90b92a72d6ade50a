/*
 * Reports an MTU change with its new size, or the failure.
 */
package callback;

import exception.BleException;

public abstract class BleMtuCallback extends BleBaseCallback {

    public abstract void onMtuChanged(int mtu);

    public abstract void onMtuFailure(BleException exception);
}
