/*
 * Callback that SignatureView invokes each time a new touch stroke begins.
 */
package app.signature;

public interface OnStrokeListener {
    void onDrawingStarted();
}
