package ui.imagemenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import app.image.ImageBorders;

/**
 * A scrollable view that draws the overlay bitmap shifted by offsetX/offsetY. Dragging moves it
 * within margin bounds, and centerOn jumps to a bitmap coordinate on the next draw.
 */
public class DraggableImageView extends View implements View.OnTouchListener {
    private Bitmap baseBitmap;          // the raw, unaltered bitmap
    private Bitmap overlayBitmap;       // new bitmap (same size as the base bitmap) that has the options drawn onto it
    /**
     * Defaults to 0 when never assigned.
     */
    int margin;                         // distance from edge of screen we'll allow someone to scroll to before we can stop them

    /**
     * Raw screen coordinates of the previous touch, so drag deltas do not depend on where the view
     * currently is.
     */
    private float lastRawX = 0, lastRawY = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private float scrollX = 0;
    private float scrollY = 0;
    private float deltaX = 0;
    private float deltaY = 0;
    private final Display display;              // capture the whole display of this device
    private final Paint paint = new Paint();            // for use on canvas - caching for speed
    private boolean recentering = false;        // a flag to let us know when actual code is trying to recenter the display
    private Canvas canvas;

    private ArrayList<ImageMenuOption> options;  // buttons to get drawn onto the image
    private ScrollListener scrollListener;
    private ImageMenuListener menuListener;     // send all events from our options to this listener
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reports the current offsets. onDraw reposts it each time, so the listener fires once, 1 s
     * after the last drag draw.
     */
    private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollListener.onScroll(offsetX, offsetY);
        }
    };

    public interface ScrollListener {
        void onScroll(float newX, float newY);
    }

    // -------------------------------------------------------------------------------------
    public DraggableImageView(Context context, Bitmap imageData, ArrayList<ImageMenuOption> optionElements, ImageMenuListener myListener,
                              ScrollListener _scrollListener
    ) {
        super(context);

        scrollListener = _scrollListener;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        baseBitmap = imageData;
        // ARGB_4444 stores 2 bytes per pixel, half of ARGB_8888.
        overlayBitmap = Bitmap.createBitmap(imageData.getWidth(), imageData.getHeight(), Bitmap.Config.ARGB_4444);
        canvas = new Canvas(overlayBitmap);

        options = optionElements;
        // Layout converts positions against baseBitmap, which must therefore be assigned before
        // this call.
        layoutOptions(imageData, optionElements);

        setOnTouchListener(this);
        menuListener = myListener;
    }

    // ------------------------------------------------------------------------------------
    private void redrawOverlay() {
        Bitmap btnBitmap;
        int x, y;

        Paint canvasColor = new Paint();
        // clear the canvas to transparent
        canvasColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(canvasColor);

        // display original image in canvas before drawing the options
        canvas.drawBitmap(baseBitmap, new Matrix(), paint);

        for (ImageMenuOption option : options) {
            btnBitmap = option.getBitmap();
            // The pixel position; getX/getY keep the permille position of the option.
            x = option.getOffsetX();
            y = option.getOffsetY();
            canvas.drawBitmap(btnBitmap, x, y, paint);
        }
    }

    /**
     * EXACTLY takes the spec size and AT_MOST takes the smaller of the two. Otherwise the desired
     * size is used. Example: AT_MOST 800 with desired 1080 gives 800.
     */
    private int measureDimension(int measureSpec, int desiredSize) {
        int resizeMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;

        if (resizeMode == MeasureSpec.EXACTLY)
            result = specSize;
        else if (resizeMode == MeasureSpec.AT_MOST)
            result = Math.min(desiredSize, specSize);
        else
            result = desiredSize;

        return result;
    }

    private void refresh() {
        redrawOverlay();
        invalidate();
    }

    // ******* PUBLIC METHODS ************************************************************

    public void layoutOptions(Bitmap bitmap, ArrayList<ImageMenuOption> _imageOptionList) {
        Bitmap btnBitmap;

        int x;
        int y;

        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, new Matrix(), paint);

        for (ImageMenuOption item : _imageOptionList) {
            btnBitmap = item.getBitmap();

            x = item.getX();
            y = item.getY();

            x = ImageBorders.permilleCentered(x, baseBitmap.getWidth(), btnBitmap.getWidth());
            y = ImageBorders.permilleCentered(y, baseBitmap.getHeight(), btnBitmap.getHeight());

            item.setCenter(x + btnBitmap.getWidth() / 2, y + btnBitmap.getHeight() / 2);
            item.setSize(btnBitmap.getWidth());

            canvas.drawBitmap(btnBitmap, x, y, paint);

            item.setOffsetX(x);
            item.setOffsetY(y);
        }
    }

    // -----------------------------------------------------------------------------
    public void releaseBitmaps(){
        if(baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }

        if(overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    public int getCurrentSelectedIndex() {
        for (ImageMenuOption item : options) {
            if (item.isSelected())
                return item.getIndex();
        }
        return 1;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    // ------------------------------------------------------------------------------------
    public void centerOn(int x, int y) {
        scrollX = x;
        scrollY = y;
        recentering = true;
    }

    /**
     * Same position conversion as layoutOptions, then a full redraw. Offsets are left unchanged.
     */
    public void setOptions(ArrayList<ImageMenuOption> optionsList) {
        Bitmap btnBitmap;
        int x;
        int y;
        this.options = optionsList;
        for(ImageMenuOption item : optionsList){

            btnBitmap = item.getBitmap();
            x = item.getX();
            y = item.getY();

            x = ImageBorders.permilleCentered(x, baseBitmap.getWidth(), btnBitmap.getWidth());
            y = ImageBorders.permilleCentered(y, baseBitmap.getHeight(), btnBitmap.getHeight());
            item.setOffsetX(x);
            item.setOffsetY(y);

            item.setCenter(x + btnBitmap.getWidth() / 2, y + btnBitmap.getHeight() / 2);
            item.setSize(btnBitmap.getWidth());

        }
        refresh();
    }


    // -----------------------------------------------------------------------------
    // :important: this method is overriden to draw the canvas to SCREEN with scrolling
    @Override
    protected void onDraw(Canvas _canvas) {
        // nothing to draw once the overlay bitmap has been released
        if (overlayBitmap == null)
            return;

        // we'll have two different behaviors based on if user is scrolling or our code is repositioning
        if(recentering == false) {
            // respect the margin rules when calculating offset
            if( margin > this.offsetX + deltaX
                   && this.offsetX + deltaX > this.getMeasuredWidth() - overlayBitmap.getWidth() - margin) {
                this.offsetX += deltaX;
            }

            if( margin > this.offsetY + deltaY
               && this.offsetY + deltaY > this.getMeasuredHeight() - overlayBitmap.getHeight() - margin) {
                this.offsetY += deltaY;
            }
            deltaX = 0;
            deltaY = 0;

            _canvas.drawBitmap(overlayBitmap, offsetX, offsetY, paint);

            // will fire an event to the listener at this point for the menu bar
            handler.removeCallbacks(scrollTask); // cancel any pending jobs from before
            handler.postDelayed(scrollTask, 1000); // start a fresh job

        } else {
            // we need to adjust the image so that we are at the new coordinate
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();

            boolean xCenterable = true;
            boolean yCenterable = true;

            // is center of request within half a screen from left/right
            if(scrollX < width / 2.0f) {
                scrollX = 1;
                xCenterable = false;
            }
            // width / 2 is integer division here. For a width of 1081 this test uses 540.
            if(scrollX > baseBitmap.getWidth() - width / 2) {
                scrollX = baseBitmap.getWidth() - width;
                xCenterable = false;
            }

            // is center of request within half a screen from top/bottom
            if(scrollY < height / 2.0f) {
                scrollY = 1;
                yCenterable = false;
            }

            // A bitmap shorter than the view is pinned to the top. No such rule exists for width.
            if(baseBitmap.getHeight() < height) {
                scrollY = 1;
                yCenterable = false;
            }
            else if(scrollY > baseBitmap.getHeight() - height / 2) {
                scrollY = baseBitmap.getHeight() - height;
                yCenterable = false;
            }

            if(xCenterable)
                scrollX -= width / 2;
            if(yCenterable)
                scrollY -= height / 2;

            offsetX = -scrollX;
            offsetY = -scrollY;

            // draw it
            _canvas.drawBitmap(overlayBitmap, offsetX, offsetY, paint);

            // In this branch the listener is told at once, not after the delay.
            scrollListener.onScroll(offsetX, offsetY);
        }
        // Cleared after every draw, so later draws follow dragging again.
        recentering = false;
    }

    //-----------------------------------------------------------------------------
    // :note: this method over-rides the default method from View.java
    @Override
    protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {
        // The desired size is the full display size.
        setMeasuredDimension(
                measureDimension(_widthMeasureSpec, display.getWidth()),
                measureDimension(_heightMeasureSpec, display.getHeight())
        );
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
            // try to execute one of our menu options
            float curX = event.getX() - offsetX;
            float curY = event.getY() - offsetY;
            for (ImageMenuOption element : options) {
                if (element.containsPoint(curX ,curY )) {
                    if (element.isSelected()) {
                        menuListener.onOptionTapped(element);
                    } else {
                        for (ImageMenuOption item : options) item.setSelected(false);
                        element.setSelected(true);
                        refresh();
                        menuListener.onOptionSelected(element);
                    }
                    // A hit on an option ends handling here. A miss leaves the down event to start
                    // a drag.
                    return true;
                }
            }
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            float curX = event.getRawX();
            float curY = event.getRawY();

            // we have to detect if we hit an edge during the move
            deltaX = curX - lastRawX;
            deltaY = curY - lastRawY;

            // we'll need this for the next time we fire an event too
            lastRawX = curX;
            lastRawY = curY;

            invalidate();
        }
        return true;
    }

}
