package ui.imagemenu;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * A menu entry with a normal and a selected bitmap, a pixel position, a circular touch area and a
 * selection flag.
 */
public class ImageMenuOption {

    private Point center; // the absolute center of this element

    private int size;  // the diameter of this element's touch area
    private int offsetX;
    private int offsetY;

    private final int index;
    private int x;
    private int y;
    private String label;
    private final Bitmap normalBitmap;
    private final Bitmap selectedBitmap;

    private boolean selected;

    /**
     * x and y as passed are the inputs the views convert. The views then replace them with the
     * pixel top-left. center stays null until setCenter, so hit tests fail before layout.
     */
    public ImageMenuOption(Bitmap normalBitmap, Bitmap selectedBitmap, int x, int y, int size, int index, boolean selected, String label) {
        this.normalBitmap = normalBitmap;
        this.selectedBitmap = selectedBitmap;
        this.x = x;
        this.y = y;
        this.size = size;
        this.index = index;
        this.selected = selected;
        this.label = label;
    }

    /**
     * Returns the bitmap for the current selection state. Layout sizes and positions come from
     * whichever bitmap is current at that moment.
     */
    public Bitmap getBitmap() {
        if (selected) {
            return selectedBitmap;
        }
        return normalBitmap;
    }
    public int getSize(){
        return size;
    }

    public int getOffsetX(){
        return offsetX;
    }

    public int getOffsetY(){
        return offsetY;
    }
    public int getIndex() {
        return index;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getLabel() {
        return label;
    }
    /**
     * Determines if a supplied x,y point is within the touch-area for this element.
     *
     * @param x the x value of a the point being tested
     * @param y the y value of a the point being tested
     * @return a boolean, true if yes, false if no.
     */
    public boolean containsPoint(double x, double y) {
        if (center == null) return false;

        // Example: center (100,100) with size 40 gives radius 20. The point (120,100) is at
        // distance 20 and hits, while (121,100) misses. Dividing by 2.0 keeps a half pixel for odd
        // sizes, so 41 gives a radius of 20.5.
        double distanceFromCenter = Math.sqrt(Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2));
        return distanceFromCenter <= size / 2.0;
    }

    public boolean isSelected() {
        return selected;
    }


    // SETTERS ----------------------------------------------------------
    public void setCenter(int x, int y) {
        center = new Point(x, y);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return new String("ImageMenuOptionItem - index=" + index + " xPos=" + getX()
                + " yPos=" + getY() + " isSelected=" + isSelected());
    }

    public boolean isHidden() {
        // Always false.
        return false;
    }
}
