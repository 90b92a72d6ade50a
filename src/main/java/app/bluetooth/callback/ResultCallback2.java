package app.bluetooth.callback;

/**
 * Header set-up of a synevel screen: the header bar, then its action menu.
 */
public interface ResultCallback2 {
   void buildHeaderBar();

   void updateHeaderActionMenu();
}
