/*
 * Callback that gets a header's view id and the expanded flag it held when it was clicked.
 */
package app.ui2;

public interface ExpandListener {
	void onExpandChanged(int id, boolean expanded);
}
