package app.navigation;

/**
 * Told when the footer bar's OK (next) or back button is clicked.
 */
public interface NavigationListener {
    void goNext();

    void goBack();
}
