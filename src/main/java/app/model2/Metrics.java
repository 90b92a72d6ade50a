package app.model2;

/**
 * Integer layout measurements, exposed by Canvas2 and Theme.getMetrics.
 */
public interface Metrics {
    int getCount();
    int getDepth();
    int getHeight();
    int getMargin();
    int getOffsetX();
    int getOffsetY();
    int getPadding();
    int getSpacing();
    int getStride();
    int getWidth();
}
