package ui.imagemenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import app.bitmap2.BitmapCodec;
import app.image.ImageBorders;

/**
 * Displays a base image with option bitmaps drawn over it on a separate Bitmap through a Canvas.
 *
 * Touch events are handled in onTouch(): tapping an unselected option selects it and reports
 * it to the listener, tapping the already selected option reports a tap.
 */
public class ImageMenuView extends ImageView implements View.OnTouchListener {

    /**
     * We will send these events to the listener of this object
     */
    private ImageMenuListener listener;

    /**
     * List of all options
     */
    private ArrayList<ImageMenuOption> options;

    /**
     * The bitmap that will be displayed behind the overlay graphics.
     */
    private Bitmap sourceBitmap;
    /**
     * A copy of the image with the proper option overlays created over it.
     * The width/height of the overlay bitmap will be equal to the dimensions of
     * the base bitmap passed in the constructor.
     */
    private Bitmap overlayBitmap;
    /**
     * Allows us to draw the overlay bitmap AND the option overlays before
     * it's assigned to the display.
     */
    private Canvas canvas;

    /**
     * Creates a view that displays an overlay of images upon a display of another image (imageData).
     */
    public ImageMenuView(Context _myContext, Bitmap _imageData,
                         ArrayList<ImageMenuOption> _imageOptionList, int selectedIndex, ImageMenuListener _myListener) {
        // Option x and y stay permille positions; each layout converts them to pixels (the offsets).
        super(_myContext);

        this.listener = _myListener;
        options = _imageOptionList;
        sourceBitmap = _imageData;

        // create canvas object from bitmap instance
        overlayBitmap = BitmapCodec.loadDummyIcon(getContext(), sourceBitmap.getWidth(), sourceBitmap.getHeight());
        // Everything drawn on this canvas lands in overlayBitmap, which is the bitmap shown.
        canvas = new Canvas(overlayBitmap);

        // positions all the options and draws them onto the canvas
        layoutOptions(_imageData, _imageOptionList);

        // show whole image
        this.setImageBitmap(overlayBitmap);

        setOnTouchListener(this);
    }

    //*****************************************************************************************
    private void layoutOptions(Bitmap imageData, ArrayList<ImageMenuOption> _imageOptionList) {
        Bitmap bitmap;

        int positionX;
        int positionY;

        Paint paint = new Paint();
        // The source is drawn first so that options paint over it.
        canvas.drawBitmap(imageData, new Matrix(), paint);

        for (ImageMenuOption item : _imageOptionList) {
            bitmap = item.getBitmap();

            positionX = item.getX();
            positionY = item.getY();

           positionX = ImageBorders.permilleCentered(positionX, sourceBitmap.getWidth(), bitmap.getWidth());
           positionY = ImageBorders.permilleCentered(positionY, sourceBitmap.getHeight(), bitmap.getHeight());
           item.setOffsetX(positionX);
           item.setOffsetY(positionY);
            // The center is the middle of the option bitmap and is what containsPoint tests
            // against.
            item.setCenter(positionX + bitmap.getWidth() / 2, positionY + bitmap.getHeight() / 2);
            // Here the touch diameter comes from the bitmap height.
            item.setSize(bitmap.getHeight());

            canvas.drawBitmap(bitmap, positionX, positionY, paint);
        }
    }

    // -----------------------------------------------------------------------------
    private void redrawOverlay() {

        Paint paint = new Paint();
        Paint canvasColor = new Paint();
        int positionX;
        int positionY;
        Bitmap bitmap;

        // clear the canvas to transparent
        canvasColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(canvasColor);

        // display original imageContainer in canvas before drawing the options
        canvas.drawBitmap(sourceBitmap, new Matrix(), paint);
        // getBitmap follows the current selection, so the redraw shows selected and normal images
        // as they stand now.
        for (ImageMenuOption item : options) {
            bitmap = item.getBitmap();
            positionX = ImageBorders.permilleCentered(item.getX(), sourceBitmap.getWidth(), bitmap.getWidth());
            positionY = ImageBorders.permilleCentered(item.getY(), sourceBitmap.getHeight(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, positionX, positionY, paint);
        }
    }

    // -----------------------------------------------------------------------------
    private void refresh() {
        redrawOverlay();
        this.setImageBitmap(overlayBitmap);
        invalidate();
    }

    /**
     * Calling this again is harmless because both fields are nulled. After it, nothing may draw or
     * measure these bitmaps until setImage supplies new ones.
     */
    public void releaseBitmaps() {
        if(sourceBitmap != null){
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if(overlayBitmap != null){
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    /**
     * Needs sourceBitmap to be set, because option positions are converted against its size.
     */
    public void setOptions(ArrayList<ImageMenuOption> optionsList) {
        Bitmap bitmap;
        int positionX;
        int positionY;
        this.options = optionsList;
        for(ImageMenuOption item : optionsList){

            bitmap = item.getBitmap();
            positionX = item.getX();
            positionY = item.getY();
            positionX = ImageBorders.permilleCentered(positionX, sourceBitmap.getWidth(), bitmap.getWidth());
            positionY = ImageBorders.permilleCentered(positionY, sourceBitmap.getHeight(), bitmap.getHeight());
            item.setOffsetX(positionX);
            item.setOffsetY(positionY);
            item.setCenter(positionX + bitmap.getWidth() / 2, positionY + bitmap.getHeight() / 2);
            item.setSize(bitmap.getWidth());

        }
        refresh();
    }

    public void setImage(ArrayList<ImageMenuOption> optionsList, Bitmap imageContainer) {
        // The view stops showing the old overlay before it is recycled, so it never draws a
        // recycled bitmap. This also recycles the previous source bitmap the caller passed in.
        this.setImageBitmap(null);
        releaseBitmaps();
        this.sourceBitmap = imageContainer;

        overlayBitmap = Bitmap.createBitmap(imageContainer.getWidth(),sourceBitmap.getHeight(),Bitmap.Config.ARGB_8888);
        canvas = new Canvas(overlayBitmap);
        this.setImageBitmap(overlayBitmap);
        setOptions(optionsList);
    }

    public int getCurrentSelectedIndex() {
        for (ImageMenuOption item : options) {
            if (item.isSelected())
                return item.getIndex();
        }
        // Returns 1 when no option is selected.
        return 1;
    }

    @Override
    public void onDraw(Canvas _canvas) {

        super.onDraw(_canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only a finger lift counts. The first option whose circle holds the point wins. If it is
        // already selected it is reported as a tap, otherwise it becomes the only selected option.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            for (ImageMenuOption element : options) {
                if (element.containsPoint(point[0], point[1])) {
                    if (element.isSelected()) {
                            listener.onOptionTapped(element);
                    } else {
                        for (ImageMenuOption item : options)
                            item.setSelected(false);
                        element.setSelected(true);
                        refresh();
                        listener.onOptionSelected(element);
                        break;
                    }
                    break;
                }
            }
        }
        // Always consumes the event.
        return true;
    }


}
