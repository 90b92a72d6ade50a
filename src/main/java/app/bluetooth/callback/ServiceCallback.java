package app.bluetooth.callback;

/**
 * Adds scrolling to an item to the connected and disconnected notifications.
 */
public interface ServiceCallback extends ConnectionListener {
   void scrollToItem(int index);
}
