/*
 * Callbacks OverlayManager sends when an overlay is added or removed, or when overlays report a
 * clear.
 */
package app.scanner;

public interface OverlayListener {

	void onOverlayAdded(OverlayBase view);

	void onOverlayRemoved(OverlayBase view);

	void onCleared();
}
