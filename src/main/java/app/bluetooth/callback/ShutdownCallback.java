/*
 * Declares one method that refreshes a screen's header button.
 */
package app.bluetooth.callback;

public interface ShutdownCallback {
   void updateHeaderButton();
}
