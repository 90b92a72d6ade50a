package app.bluetooth.callback;

/**
 * Styles a screen's trailer label and its background shape.
 */
public interface ReadCallback {
   void applyTrailerLabel();

   void applyBackgroundShape();
}
