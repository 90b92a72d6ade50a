package app.bluetooth.callback;

/**
 * Adds item updates, view id renumbering, item removal and item insertion to ConnectionListener.
 */
public interface ConnectionCallback extends ConnectionListener {
   void updateItem(int index);

   void updateViewIds();

   void removeItem(int index, boolean flag);

   void addItem(int index, boolean flag);
}
