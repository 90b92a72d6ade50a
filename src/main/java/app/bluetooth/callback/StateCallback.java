package app.bluetooth.callback;

/**
 * Lifecycle notifications that do not inherit the ConnectionListener methods.
 */
public interface StateCallback {
   void onConnecting();

   void onDisconnecting();

   void onOpened();

   void onClosed();
}
