/*
 * Receives timing values and can be switched on or off.
 */
package callbacks2;

public interface EventCallback {

    void trackTiming(String period, long name);

    void setEnabled(boolean enable);
}
