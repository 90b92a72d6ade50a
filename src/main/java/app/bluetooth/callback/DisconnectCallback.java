package app.bluetooth.callback;

/**
 * Keeps a requested disconnect distinct from the inherited onDisconnected.
 */
public interface DisconnectCallback extends ConnectionListener {
   void onDisconnectRequested();
}
