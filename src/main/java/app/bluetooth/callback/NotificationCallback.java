package app.bluetooth.callback;

/**
 * ConnectionListener arrives through both parents but needs only one applyUpdates/beginUpdates
 * implementation.
 */
public interface NotificationCallback extends ConnectionListener, DisconnectCallback {
   void refreshOptions();

   void refreshOption(int index);

   void refreshHeaderAndFooter();
}
