package app.bluetooth.callback;

/**
 * Base of the service, characteristic, notification, connection and disconnect callbacks.
 */
public interface ConnectionListener {
   void onConnected();

   void onDisconnected();
}
