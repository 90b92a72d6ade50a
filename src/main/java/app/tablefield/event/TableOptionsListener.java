/*
 * Callback that TableOptionsDialog invokes with the updated options after OK.
 */
package app.tablefield.event;

public interface TableOptionsListener {
    public void onOptionsChanged(TableOptions options);
}
