package app.bluetooth.callback;

/**
 * Adds attempt, success, bond and pairing notifications to ConnectionListener.
 */
public interface ConnectionCallback extends ConnectionListener {
   void onConnectAttempt(int attempt);

   void onConnectSuccess();

   void onBondStateChanged(int state, boolean flag);

   void onPairingChanged(int state, boolean flag);
}
