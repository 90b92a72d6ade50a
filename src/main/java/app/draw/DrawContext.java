package app.draw;

/**
 * The page a barcode is drawn on: its size in millimetres before rotation. A page turned by 90 or
 * 270 degrees swaps width and height.
 */
public class DrawContext {

    private final double width;
    private final double height;

    public DrawContext(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Any angle in whole degrees, to one of 0, 90, 180 or 270 (negative angles turn the other
     * way: -90 is 270).
     */
    public static int resolveStyle(int orientation) {
        int turned = ((orientation % 360) + 360) % 360;
        return (turned / 90) * 90;
    }

    public static int rotationOf(int styleId) {
        return resolveStyle(styleId);
    }

    public double pageWidth(int rotation) {
        return rotation == 90 || rotation == 270 ? height : width;
    }

    public double pageHeight(int rotation) {
        return rotation == 90 || rotation == 270 ? width : height;
    }
}
