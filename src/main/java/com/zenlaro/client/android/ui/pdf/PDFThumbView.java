/*
 * Shows a PDF document's page thumbnails by handing drawing, resizing, touch input and scroll
 * animation to a PdfThumbRenderer that the constructor creates. loadDocument opens a document in
 * the renderer and registers this view as both of its callbacks. The renderer then reports page
 * changes through onPageChanged, which passes them on to an optional PdfViewEventListener, and
 * asks for repaints through requestRedraw. Most other callback methods are empty. release or
 * finalize closes the renderer and sets it to null, and after that the null-checked overrides do
 * nothing.
 */
package com.zenlaro.client.android.ui.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import pdfview.LinkEvent;
import pdfview.PdfThumbRenderer;
import pdfview.PdfView;

import com.radaee.pdf.Document;

import pdflistener.PdfViewEventListener;

public class PDFThumbView extends View implements PdfView.PdfViewCallback, PdfThumbRenderer.ThumbCallback {

    /**
     * Set to null by release or finalize; onDraw, onSizeChanged, onTouchEvent and computeScroll
     * check for null, so they do nothing once it is released.
     */
    private PdfThumbRenderer thumbRenderer = null;
    /**
     * Optional; onPageChanged forwards only when this has been set.
     */
    private PdfViewEventListener eventListener;

    public PDFThumbView(Context context, AttributeSet set) {
        super(context, set);

        thumbRenderer = new PdfThumbRenderer(context);
    }


    /**
     * Call only before release, because this line uses thumbRenderer without a null check.
     */
    public void goToPage(int pageno)
    {
        thumbRenderer.selectPage(pageno);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(null != thumbRenderer) {
            thumbRenderer.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(null != thumbRenderer) {
            thumbRenderer.resize(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if(null == thumbRenderer)
        {
            return false;
        }

        return thumbRenderer.onTouch(event);
    }

    /**
     * This view serves as both the view callback and the thumb callback. If the view has not been
     * laid out yet, getWidth and getHeight return 0, and onSizeChanged passes the real size later.
     */
    public void loadDocument(Document document, int startpage)
    {
        thumbRenderer.open(document, 8, startpage, this);
        thumbRenderer.setThumbCallback(this);
        thumbRenderer.resize(this.getWidth(), this.getHeight());
    }

    public void setPDFViewEventListener(PdfViewEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    @Override
    public void onVisibilityChanged(boolean thumb) {
        // NOP
    }

    @Override
    public void onSelectionCleared() {
        // NOP
    }

    @Override
    public boolean onTapAt(float abs_x, float abs_y) {
        return false;
    }

    @Override
    public void onPageSelected(int pageno) {
        // NOP
    }

    @Override
    public void onScrollBy(float dx, float dy) {
        // NOP
    }

    @Override
    public void onZoomChanged() {
        // NOP
    }

    @Override
    public void onSingleTapAt(float x, float y) {
        // NOP
    }

    @Override
    public boolean onDoubleTapAt(float x, float y) {
        // NOP
        return false;
    }

    @Override
    public void onEngineReady() {
        // NOP
    }

    @Override
    public void onDrawPage(Canvas canvas, int[] pages, int[] views) {
        // NOP
    }

    @Override
    public void onDrawOverlay(Canvas canvas, LinkEvent page) {
        // NOP
    }

    /**
     * postInvalidate may be called from any thread, while invalidate must run on the UI thread, so
     * the flag decides which of the two is used.
     */
    @Override
    public void requestRedraw(boolean redrawPage) {
        if(redrawPage) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    /**
     * The framework calls this while drawing, which lets the renderer advance a scroll or fling
     * that is still running.
     */
    @Override
    public void computeScroll() {
        if(null != this.thumbRenderer) {
            this.thumbRenderer.computeScroll();
        }
    }

    /**
     * Passes the renderer's page change to the listener's onPageSelected, if a listener is set.
     */
    @Override
    public void onPageChanged(int pageno) {
        if(this.eventListener != null)
            this.eventListener.onPageSelected(pageno);
    }

    /**
     * release uses the same close-then-null steps, so whichever runs first closes the renderer and
     * the other finds null.
     */
    @Override
    protected void finalize() throws Throwable {
        if(null != this.thumbRenderer) {
            this.thumbRenderer.close(); // free the thumb renderer
            this.thumbRenderer = null;
        }
        super.finalize();
    }

    public void release()
    {
        if(null != this.thumbRenderer) {
            this.thumbRenderer.close(); // free the thumb renderer
            this.thumbRenderer = null;
        }
    }

}
