/*
 * Draws a scan-window overlay on the camera preview: everything outside a rectangle is shaded, and
 * the rectangle gets a border, corner marks, an optional aimer and a hint line of text. The
 * rectangle lives in view pixels; updateWindowOnCamera maps its corners into camera-preview space
 * through ScannerUtils.transformPoint and hands ScannerManager a decode window in whole
 * percentages. That happens on setWindow, onStart and every onDraw, and onDraw keeps itself
 * running by calling invalidate. Touches resize or move the rectangle. Decode results beep and
 * vibrate, may be shifted into full-frame coordinates, and are passed to listeners, which must be
 * ScanResultListener instances.
 */
package app.scanner.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;

import app.log.DebugLog;

import scanner.AimerMode;
import scanner.DecodeResult;
import scanner.Quadrilateral;
import scanner.ScannerManager;
import scanner.Size2;

import app.scanner.ResultListener;
import app.scanner.ScannerUtils;
import app.scanner.ViewfinderView;

public class BarcodeWindowView extends ViewfinderView {

    /**
     * Despite the name, these hold the view's own width and height (from onSizeChanged and
     * onDraw), used as the source size for point transforms and as clamp bounds when dragging.
     */
    private int previewWidth=0;
    private int previewHeight=0;

    private Context context;
    private ScannerManager cameraManager;

    private Paint borderPaint;
    private Paint shadePaint;
    private Paint cornerPaint;
    private Paint textPaint;

    private Rect window;
    private Rect topRegion;
    private Rect bottomRegion;
    private Rect leftRegion;
    private Rect rightRegion;

    /**
     * Only stored by setWindowMode; ScannerManager receives it through setAimMode in onStart.
     */
    private AimerMode windowMode=AimerMode.CENTERING;
    private Boolean touchEnabled=true;

    /**
     * Aimer radius, one eleventh of the shorter view side.
     */
    private int centerRadius;

    public BarcodeWindowView(Context c) {
        super(c);

        context=c;

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStrokeWidth(5f);
        // SOLID blur draws the stroke at full strength and adds a soft halo of radius 7 outside
        // it.
        BlurMaskFilter fillBlur = new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID);
        borderPaint.setMaskFilter(fillBlur);

        Typeface mediumTypeface = Typeface.create("Arial", Typeface.NORMAL);
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(Color.argb(255, 238, 49, 36));
        textPaint.setStrokeWidth(3f);
        textPaint.setTextSize(30);
        textPaint.setTypeface(mediumTypeface);

        cornerPaint = new Paint();
        cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cornerPaint.setColor(Color.argb(255, 238, 49, 36));
        cornerPaint.setStrokeWidth(3f);
        cornerPaint.setTextSize(30);
        cornerPaint.setTypeface(mediumTypeface);

        shadePaint = new Paint();
        // Paint's default colour is black, so alpha 100 of 255 gives a translucent dark shade over
        // the area outside the window.
        shadePaint.setAlpha(100);

        topRegion=new Rect();
        bottomRegion=new Rect();
        leftRegion=new Rect();
        rightRegion=new Rect();

        // hideAimer, hideText and the text come from ViewfinderView; the hint is set here but
        // hidden by default.
        hideAimer=true;
        setText("Place barcode at least partially within box");
        hideText=true;

        cameraManager = ScannerManager.getInstance(context);
    }

    private void updateSizes(int w, int h){
        previewWidth=w;
        previewHeight=h;
        // Example: a 1080x1920 view gives radius 1080/11 = 98 and text size 1080/30 = 36.
        centerRadius=Math.min(h, w)/11;
        textPaint.setTextSize(Math.min(h, w)/30);
    }

    private void notifyResults(DecodeResult[] results){
        // Clears earlier results first; the unchecked cast throws ClassCastException for any other
        // listener type, which onResults catches and logs.
        notifyCleared();
        for (ResultListener l: getResultListeners()){
            ((ScanResultListener)l).onScanResults(results);
        }
    }
    private void updateWindowOnCamera(){
        if (cameraManager==null||window==null) return;
        // Rotation can swap or flip axes, so all four corners are transformed and their min and
        // max taken to get an axis-aligned box in preview space.
        int rotation=ScannerUtils.getDisplayRotation(context);
        Size2 size=cameraManager.getPreviewSize();
        Point p1=new Point(window.left,window.top);
        Point p2=new Point(window.right,window.top);
        Point p3=new Point(window.right,window.bottom);
        Point p4=new Point(window.left,window.bottom);
        Point p11=ScannerUtils.transformPoint(p1,previewWidth,previewHeight,size.width,size.height,rotation);
        Point p22=ScannerUtils.transformPoint(p2,previewWidth,previewHeight,size.width,size.height,rotation);
        Point p33=ScannerUtils.transformPoint(p3,previewWidth,previewHeight,size.width,size.height,rotation);
        Point p44=ScannerUtils.transformPoint(p4,previewWidth,previewHeight,size.width,size.height,rotation);

        int x1=Math.min(p11.x, Math.min(p22.x, Math.min(p33.x, p44.x)));
        int x2=Math.max(p11.x, Math.max(p22.x, Math.max(p33.x, p44.x)));
        int y1=Math.min(p11.y, Math.min(p22.y, Math.min(p33.y, p44.y)));
        int y2=Math.max(p11.y, Math.max(p22.y, Math.max(p33.y, p44.y)));

        // Window bounds as percentages of the camera preview size
        x1=(int)(((float)x1)/((float)size.width)*100f);
        x2=(int)(((float)x2)/((float)size.width)*100f);
        y1=(int)(((float)y1)/((float)size.height)*100f);
        y2=(int)(((float)y2)/((float)size.height)*100f);

        // An empty or inverted box, for example after truncation collapses a thin window, leaves
        // the previous decode window in place.
        if (x2>x1&&y2>y1) cameraManager.setDecodeWindow(x1, x2, y1, y2);
    }

    private void transformResults(DecodeResult[] results, int rotation, Camera.Size size){
        Bitmap bitmap = cameraManager.getBitmap();
        for (DecodeResult d:results){
            Quadrilateral q=d.getRegion();
            // Recomputes the window's top-left in camera-preview space, then adds it to every
            // corner of the result region, so a region measured from that origin becomes
            // full-frame coordinates sized to the current bitmap.
            Point p1=ScannerUtils.transformPoint(new Point(window.left,window.top),previewWidth,previewHeight,size.width,size.height,rotation);
            Point p2=ScannerUtils.transformPoint(new Point(window.right,window.top),previewWidth,previewHeight,size.width,size.height,rotation);
            Point p3=ScannerUtils.transformPoint(new Point(window.right,window.bottom),previewWidth,previewHeight,size.width,size.height,rotation);
            Point p4=ScannerUtils.transformPoint(new Point(window.left,window.bottom),previewWidth,previewHeight,size.width,size.height,rotation);
            int x1=Math.min(p1.x,Math.min(p2.x,Math.min(p3.x,p4.x)));
            int y1=Math.min(p1.y,Math.min(p2.y,Math.min(p3.y,p4.y)));

            int[] p11= {x1+q.getTopLeft().x, y1+q.getTopLeft().y};
            int[] p22= {x1+q.getTopRight().x, y1+q.getTopRight().y};
            int[] p33= {x1+q.getBottomRight().x, y1+q.getBottomRight().y};
            int[] p44= {x1+q.getBottomLeft().x, y1+q.getBottomLeft().y};

            int coords[]={p11[0],p11[1],p22[0],p22[1],p33[0],p33[1],p44[0],p44[1]};
            d.setRegion(new Quadrilateral(coords, bitmap.getWidth(), bitmap.getHeight()));
        }
    }
    private boolean isNearestCorner(double nearest, double a1, double a2, double a3, double a4){
        // True when the first distance is no larger than any of the others; a tie therefore counts
        // as nearest for whichever argument is passed first.
        return nearest==Math.min(nearest, Math.min(a1, Math.min(a2, Math.min(a3, a4))));
    }
    @Override
    protected void onResults(DecodeResult[] results) {

        try {
                super.onResults(results);
                // Until a window exists, set by setWindow or the first onDraw, results get no
                // beep, vibration or listener notification.
                if (window != null) {
                    beep();
                    vibrate();

                    if (windowMode == AimerMode.WINDOWING) {
                        int rotation = ScannerUtils.getDisplayRotation(context);
                        // The offset is applied only on the legacy Camera API path, using the
                        // camera's current preview size.
                        if (Build.VERSION.SDK_INT < 21) {
                            Camera.Size size = cameraManager.getCamera().getParameters().getPreviewSize();
                            if (size != null) transformResults(results, rotation, size);
                        }
                    }
                    notifyResults(results);
                }
        } catch (Exception e){
            DebugLog.logException(e);
        }
    }

    //public APIs

    public void setWindow(Rect window){
        // The given Rect is stored as is, not copied, so later touch edits change the caller's
        // object.
        this.window=window;
        updateWindowOnCamera();
    }
    public Rect getScanWindow(){
        // Returns the live rectangle; changing it changes what is drawn and, on the next draw, the
        // decode window.
        return window;
    }
    public void setWindowMode(AimerMode mode){
        // Takes effect on the camera only at the next onStart.
        windowMode=mode;
    }
    public AimerMode getWindowMode() {
        return windowMode;
    }
    public void setTouchEnabled(Boolean e){touchEnabled=e;}

    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void clearResultListeners(){
        super.clearResultListeners();
    }

    @Override
    protected void onPreviewFrame(byte[] frame, int width, int height) {
       super.onPreviewFrame(frame,width,height);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Mode first, then the window, so the scanner has both before frames arrive; onStop turns
        // aiming off.
        cameraManager.setAimMode(windowMode);
        updateWindowOnCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cameraManager.setAimMode(AimerMode.OFF);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sizes are refreshed on every draw because onSizeChanged may not have run before the
        // first frame.
        updateSizes(getWidth(),getHeight());
        if (window==null){

            // Default window is the middle half in each axis: a 1080x1920 view gives (270,480) to
            // (810,1440).
            int xMargin=getWidth()/4;
            int yMargin=getHeight()/4;

            window=new Rect();
            window.left=xMargin;
            window.right=getWidth()-window.left;
            window.top=yMargin;
            window.bottom=getHeight()-window.top;

            // Called on every draw, so touch edits reach the scanner within one frame.
            updateWindowOnCamera();

        } else {

            updateWindowOnCamera();

        }

        // Four bands tile the area outside the window without overlapping, so the shade is never
        // drawn twice.
        topRegion.set(0,0, getWidth(), window.top);
        bottomRegion.set(0, window.bottom, getWidth(), getHeight());
        leftRegion.set(0, window.top, window.left, window.bottom);
        rightRegion.set(window.right, window.top,getWidth(), window.bottom);

        canvas.drawRect(topRegion,shadePaint);
        canvas.drawRect(bottomRegion,shadePaint);
        canvas.drawRect(leftRegion,shadePaint);
        canvas.drawRect(rightRegion,shadePaint);

        canvas.drawRect(window,borderPaint);

        int cornerLength=100;
        // Corner marks are 100 px long, shortened to fit the window: a 60 px wide window gets 60
        // px marks.
        if (cornerLength>window.right-window.left) cornerLength=window.right-window.left;
        if (cornerLength>window.bottom-window.top) cornerLength=window.bottom-window.top;

        canvas.drawLine(window.left,window.top,window.left+cornerLength,window.top,cornerPaint);
        canvas.drawLine(window.left,window.top,window.left,window.top+cornerLength,cornerPaint);

        canvas.drawLine(window.right,window.top,window.right-cornerLength,window.top,cornerPaint);
        canvas.drawLine(window.right,window.top,window.right,window.top+cornerLength,cornerPaint);

        canvas.drawLine(window.left,window.bottom,window.left+cornerLength,window.bottom,cornerPaint);
        canvas.drawLine(window.left,window.bottom,window.left,window.bottom-cornerLength,cornerPaint);

        canvas.drawLine(window.right,window.bottom,window.right-cornerLength,window.bottom,cornerPaint);
        canvas.drawLine(window.right,window.bottom,window.right,window.bottom-cornerLength,cornerPaint);

        float aimerX=(window.width()/2+window.left);
        float aimerY=(window.height()/2+window.top);

        if (aimerVisible) ScannerUtils.drawAimer(canvas, (int)aimerX,(int)aimerY, centerRadius);

        int indent=(int)textPaint.measureText(text);
        // Centred under the window, with the baseline one text height below its bottom edge.
        canvas.drawText(text, aimerX -(indent /2), window.bottom + textPaint.getTextSize(), textPaint);

        // Asks for another draw straight away, so the overlay redraws continuously.
        invalidate();

    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        updateSizes(w, h);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!touchEnabled) return false;
        // Two fingers set the window to the bounding box of the two touch points.
        if (event.getPointerCount()==2){
            float x0=event.getX(0);
            float y0=event.getY(0);
            float x1=event.getX(1);
            float y1=event.getY(1);
            window.bottom=(int)Math.max(y0,y1);
            window.top=(int)Math.min(y0,y1);
            window.right=(int)Math.max(x0,x1);
            window.left=(int)Math.min(x0,x1);
        } else if (event.getPointerCount()==1){
            float x0=event.getX(0);
            float y0=event.getY(0);

            // Move the whole window when the touch is nearest its centre, else drag the nearest corner
            double cornerNearest=Math.sqrt(Math.abs(window.centerX()-x0)+Math.abs(window.centerY()-y0));
            double corner1=Math.sqrt(Math.abs(window.left-x0)+Math.abs(window.top-y0));
            double corner2=Math.sqrt(Math.abs(window.right-x0)+Math.abs(window.top-y0));
            double corner3=Math.sqrt(Math.abs(window.right-x0)+Math.abs(window.bottom-y0));
            double corner4=Math.sqrt(Math.abs(window.left-x0)+Math.abs(window.bottom-y0));

            if (isNearestCorner(cornerNearest, corner1, corner2, corner3, corner4)){
                // Shifts the window so its centre lands on the touch point.
                double xLoc=x0-window.centerX();
                double yLoc=y0-window.centerY();

                // Each edge is clamped to [0, previewWidth] on its own, so pushing against a side
                // shrinks the window. With width 1080, left 800, right 1000 and a touch at x=1000,
                // the shift is 100, giving left 900 and right 1080, so the width drops from 200 to
                // 180.
                int leftO=window.left+(int)xLoc;
                if (leftO>previewWidth) leftO=previewWidth;
                else if (leftO<0) leftO=0;
                int rightO=window.right+(int)xLoc;
                if (rightO>previewWidth) rightO=previewWidth;
                else if (rightO<0) rightO=0;

                window.left=leftO;
                window.right=rightO;

                int topO=window.top+(int)yLoc;
                if (topO>previewHeight) topO=previewHeight;
                else if (topO<0) topO=0;
                int bottomO=window.bottom+(int)yLoc;
                if (bottomO>previewHeight) bottomO=previewHeight;
                else if (bottomO<0) bottomO=0;

                window.top=topO;
                window.bottom=bottomO;

            } else if (isNearestCorner(corner1, cornerNearest, corner2, corner3, corner4)){
                // The nearest corner jumps to the touch point and the opposite edges stay put.
                window.top=(int)y0;
                window.left=(int)x0;
            } else if (isNearestCorner(corner2, cornerNearest, corner1, corner3, corner4)){
                window.top=(int)y0;
                window.right=(int)x0;
            } else if (isNearestCorner(corner3, cornerNearest, corner1, corner2, corner4)){
                window.bottom=(int)y0;
                window.right=(int)x0;
            } else if (isNearestCorner(corner4, cornerNearest, corner1, corner2, corner3)){
                window.bottom=(int)y0;
                window.left=(int)x0;
            }
            // If a corner is dragged past the opposite edge, sort swaps the edges so left <= right
            // and top <= bottom.
            window.sort();
        }
        // Returns true even for gestures with three or more pointers, which leave the window
        // unchanged.
        return true;
    }
    @Override
    public void setAccentColor(int color){
        super.setAccentColor(color);
        // The accent colour also recolours the corner marks.
        cornerPaint.setColor(color);
    }
    @Override
    public void setTextColor(int color){
        super.setTextColor(color);
        // Keeps the hint text drawn here in step with the superclass text colour.
        textPaint.setColor(color);
    }
}
