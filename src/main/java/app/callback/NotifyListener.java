/*
 * Single-method callback for a notification that carries no data.
 */
package app.callback;

public interface NotifyListener {
    void onNotify();
}
