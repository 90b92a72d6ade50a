package screen;

/**
 * Told when the screen it shows on refreshes.
 */
public interface ScreenListener {
    void onScreenRefresh();
}
