package app.bluetooth.callback;

/**
 * The search text and the positions of the shown items arrive through separate calls.
 */
public interface ConfigCallback {
   void setSearchText(String text);

   void showItems(int[] positions);
}
