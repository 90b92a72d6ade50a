package app.bluetooth.callback;

/**
 * Adds MTU change reporting to the connected and disconnected notifications.
 */
public interface ServiceCallback extends ConnectionListener {
   void onMtuChanged(int mtu);
}
