/*
 * Single-method callback through which a caller sets a boolean flag.
 */
package app.callback;

public interface FlagSetter {
    void setFlag(boolean flag);
}
