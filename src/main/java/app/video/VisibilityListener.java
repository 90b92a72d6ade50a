package app.video;

/**
 * Told when the video controls are shown or hidden.
 */
public interface VisibilityListener {

    void onVisibilityChanged(boolean visible);
}
