/*
 * Callback that receives the new value of a boolean flag.
 */
package app.callback;

public interface FlagListener {
    void onFlagChanged(boolean flag);
}
