package app.sensor;

/**
 * A view that turns its content with the device: told when the device is held in landscape or in
 * portrait.
 */
public interface OrientationAware {

    void setLandscape();

    void setPortrait();
}
