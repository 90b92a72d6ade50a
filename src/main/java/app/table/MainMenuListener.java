/*
 * Callback that receives the id of the main-menu item whose button was clicked.
 */
package app.table;

public interface MainMenuListener {
    void onMenuItemSelected(int itemId);
}
