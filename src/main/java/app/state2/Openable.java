/*
 * Declares a single query reporting whether the implementing object is open.
 */
package app.state2;

public interface Openable {
	boolean isOpen();
}
