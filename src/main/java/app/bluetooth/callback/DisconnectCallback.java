package app.bluetooth.callback;

/**
 * Adds reloading the screen's content from its model to the ConnectionListener methods.
 */
public interface DisconnectCallback extends ConnectionListener {
   void reloadContent();
}
