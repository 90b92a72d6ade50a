package app.bluetooth.callback;

/**
 * Footer updates of a synevel screen, apart from the ConnectionListener methods.
 */
public interface StateCallback {
   void updateFooterActionMenu();

   void updateFooterVisibility();

   void updateOkButton();

   void updateBackButton();
}
