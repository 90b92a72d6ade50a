/*
 * Holds the four corner points of a region plus a width and height. The constructor reads eight
 * ints as x,y pairs in the order top-left, top-right, bottom-right, bottom-left, so the array
 * needs at least eight entries.
 */
package scanner;

import android.graphics.Point;

public class Quadrilateral {
    private int width = 0, height = 0;
    private Point topLeft, topRight, bottomRight, bottomLeft;

    public Quadrilateral(int[] points, int w, int h) {
        this.topLeft = new Point(points[0], points[1]);
        this.topRight = new Point(points[2], points[3]);
        this.bottomRight = new Point(points[4], points[5]);
        this.bottomLeft = new Point(points[6], points[7]);
        this.width = w;
        this.height = h;
    }

    public Point getBottomLeft() {
        return this.bottomLeft;
    }

    public Point getBottomRight() {
        return this.bottomRight;
    }

    public Point getTopLeft() {
        return this.topLeft;
    }

    public Point getTopRight() {
        return this.topRight;
    }
}
