package app.bluetooth.callback;

/**
 * Name and int values arrive through separate calls.
 */
public interface ConfigCallback {
   void onConfigName(String name);

   void onConfigValues(int[] values);
}
