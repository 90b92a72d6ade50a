/*
 * Receives text messages plus start and stop notifications.
 */
package app.callback;

public interface StateListener {
    void onMessage(String message);

    void onStart();

    void onStop();
}
