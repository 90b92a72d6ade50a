/*
 * Lets a LinearLayout draw its children turned a quarter turn and map touches to match, switched
 * by the orientation field. Landscape passes drawing and touch through unchanged. Portrait rotates
 * the canvas by -90 degrees and sends touch points through the inverse rotation.
 */
package app.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.sensor.OrientationAware;
import app.sensor.OrientationListener.Orientation;

/**
 * Custom view which can toggle orientation.
 */
public class RotatableLinearLayout extends LinearLayout implements OrientationAware {

    protected Orientation orientation = Orientation.LANDSCAPE;
    private final Matrix matrix = new Matrix();
    /**
     * Inverse of the -90 degree rotation, used to map portrait touches back into child
     * coordinates.
     */
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Reused buffer for each mapped touch point, so no array is allocated per event.
     */
    private final float[] point = new float[2];

    public RotatableLinearLayout(Context context, Orientation orientation) {
        super(context);
        matrix.postRotate(-90);
        matrix.invert(inverseMatrix);
        this.orientation = orientation;
    }

    @Override
    public void setLandscape() {
        this.orientation = Orientation.LANDSCAPE;
    }

    @Override
    public void setPortrait() {
        this.orientation = Orientation.PORTRAIT;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.orientation.equals(Orientation.LANDSCAPE)) {
            super.dispatchDraw(canvas);
        } else if (this.orientation.equals(Orientation.PORTRAIT)) {
            int width = canvas.getClipBounds().width();
            canvas.save();
            // Pivots at half the clip width on both axes.
            canvas.rotate(-90, width / 2, width / 2);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (orientation.equals(Orientation.LANDSCAPE)) {
            return super.dispatchTouchEvent(ev);
        } else {
            point[0] = ev.getX();
            point[1] = ev.getY();

            inverseMatrix.mapPoints(point);

            // The inverse rotation sends (x, y) to (-y, x), so the width is added to bring x back
            // into range. With width 100, a touch at (10, 30) becomes (70, 10). The event is
            // changed in place.
            ev.setLocation(point[0] + getWidth(), point[1]);

            boolean r = super.dispatchTouchEvent(ev);

            invalidate();
            return r;
        }
    }
}
