/*
 * Displays a Document in a PdfScrollView engine, turns taps on a page into a link selection that
 * is drawn as an outlined rectangle, and reports page, zoom, tap and link events to a
 * PdfViewEventListener. open clears the previous state, stores the document and start page, and
 * builds the engine with rebuildEngine. The engine then calls back into this view through the
 * PdfViewCallback methods. The selection lives in state together with selectedPage, selectedLink,
 * hitInfo and selectionRect; onTapAt sets these, and clearSelection, goToLink and close reset
 * them. Page jumps asked for after a resize or by goToPage are held in pendingPage and carried out
 * by onDraw once the first draw has happened.
 */
package com.zenlaro.client.android.ui.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import pdfview.LinkEvent;
import pdfview.PdfScrollView;
import pdfview.PdfView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import pdflistener.PdfViewEventListener;

public class PDFViewer extends View implements PdfView.PdfViewCallback{

    private static final String TAG = PDFViewer.class.getSimpleName();
    private PdfViewEventListener listener;

    /**
     * This class assigns only 0 and 100; onTapAt acts only in these two states, and onDoubleTapAt
     * acts only in 0.
     */
    private int state = 0; // 0=none, 100=link selected

    /**
     * Four view-pixel values (left, top, right, bottom), filled in by onTapAt; drawSelection draws
     * them only while state is 100.
     */
    private float[] selectionRect;
    private PdfView engine = null;
    private Document document = null;

    /**
     * Updated by onPageSelected. It is reported to the tap listeners and used by onSizeChanged to
     * find the page to return to.
     */
    private int currentPage = 0;
    /**
     * The page the engine opens on; open sets it, and every rebuild reuses it, including the
     * rebuild after a width change.
     */
    private int startPage= 0;

    /**
     * -1 means no jump is pending; a value of 0 or more is used and reset by the next onDraw after
     * the first one.
     */
    private int pendingPage = -1;
    /**
     * Until the first onDraw sets this, onSizeChanged only resizes the engine and onDraw skips
     * pendingPage.
     */
    private boolean firstDrawDone = false;

    private Page.a_2 selectedLink = null;
    private PdfView.PdfHitResult hitInfo = null;
    private LinkEvent selectedPage = null;

    public PDFViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs document to be non-null. It closes any existing engine first so only one is open, and
     * it resets state to 0 but does not clear the selection fields.
     */
    private void rebuildEngine()
    {
        //Create engine
        if(null != engine)
        {
            engine.close();
            engine = null;
        }
        PdfScrollView engine = new PdfScrollView(this.getContext());

        // The same all-false array is passed for both flag arrays; its length comes from the
        // document.
        int pagecount = document.c();
        boolean single_page[] = new boolean[pagecount];
        for(int i=0;i<pagecount;i++)
        {
            single_page[i] = false;
        }
        engine.setPageFlags(single_page, single_page, false, false);

        // The field is assigned before open, so from here on the view's methods use the new engine
        // rather than null.
        this.engine = engine;

        engine.open(document, 10, startPage, this);

        this.state = 0;
    }

    /**
     * Draws the outline on top of the page because onDraw calls it after engine.draw; the colour
     * is black at alpha 0x80 (128 of 255).
     */
    private void drawSelection(Canvas canvas)
    {
        if(this.state != 100) return;
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.0f);
        p.setARGB(0x80, 0x00, 0x00, 0x00);
        canvas.drawRect(this.selectionRect[0], this.selectionRect[1], this.selectionRect[2], this.selectionRect[3], p);
    }

    @Override
    public void onSelectionCleared() {
        if(null != listener) listener.onSelectionCleared();
    }

    @Override
    public void computeScroll() {
        if(null == this.engine)
        {
            return;
        }
        this.engine.computeScroll(); //update the scroller, notify ui thread to update it's parameters.
    }

    @Override
    public boolean onTapAt(float x, float y) {
        // Taps are refused in any state other than 0 or 100, so a tap while a selection is active
        // can replace or clear it.
        if((this.state != 0 && this.state != 100)) return false;
        if(null != listener)
        {
            listener.onPageTapped(this.currentPage);
        }

        // The hit test truncates the coordinates to int. When it finds nothing, selectedPage, page
        // and selectedLink all end up null, and the else branch below runs.
        hitInfo = this.engine.hitTest((int)x, (int)y);

        if(null != hitInfo)
            selectedPage = engine.getPage(hitInfo.pageNo);
        else
            selectedPage = null;

        Page page;
        if(selectedPage != null)
            page = selectedPage.getPdfPage();
        else
            page = null;
        if(page == null)
            selectedLink = null;
        else
        if(hitInfo != null)
            selectedLink = page.d(hitInfo.x, hitInfo.y);

        if(selectedLink != null)
        {
            selectionRect = selectedLink.b();
            int page_x = selectedPage.getViewX(engine.getOffsetX());
            int page_y = selectedPage.getViewY(engine.getOffsetY());

            // Index 1 is saved because it is overwritten before index 3 is converted, and the
            // vertical bounds are swapped. For stored values [10, 100, 50, 200] with page_x 5 and
            // page_y 20, the result is left 5+toViewX(10), top 20+toViewY(200), right
            // 5+toViewX(50), bottom 20+toViewY(100).
            float bottom_y = selectionRect[1];
            selectionRect[0] = page_x + selectedPage.toViewX(selectionRect[0]);
            selectionRect[2] = page_x + selectedPage.toViewX(selectionRect[2]);
            selectionRect[1] = page_y + selectedPage.toViewY(selectionRect[3]);
            selectionRect[3] = page_y + selectedPage.toViewY(bottom_y);


            // The engine status is 3 while a selection exists, and every clearing path sets it
            // back to 0.
            this.engine.setStatus(3);
            state = 100;

            if(listener != null)
            {
                listener.onLinkClicked(selectedPage, selectedLink);
            }

            this.invalidate();
        }
        else
        {
            selectedLink = null;
            selectedPage = null;
            this.hitInfo = null;
            selectionRect = null;
            this.engine.setStatus(0);

            // selectedPage was set to null just above, so the listener receives (null, null), the
            // same as from clearSelection; the state check still sees the old value because state
            // is reset only after it.
            if(listener != null && this.state == 100)
            {
                listener.onLinkClicked(selectedPage, null);
            }

            state = 0;
        }

		return true;
    }

    @Override
    public void onEngineReady() {
        if(listener != null)
            listener.onPageRendered();
    }

    @Override
    public void requestRedraw(boolean redrawPage) {
        if(redrawPage) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    /**
     * Does nothing unless a selection is active. selectionRect is left unchanged, but
     * drawSelection ignores it once state is 0.
     */
    public void clearSelection()
    {
        if(state != 100) return;
        this.selectedPage = null;
        this.hitInfo = null;
        this.selectedLink = null;
        if(this.engine != null)
            this.engine.setStatus(0);
        invalidate();
        state = 0;
        if(this.listener != null)
            this.listener.onLinkClicked(null, null);
    }

    ////////////////////////////////////////////////////////////////////////////
    public Document getDocument()
    {
        return this.document;
    }

    @Override
    public boolean onDoubleTapAt(float x, float y) {
        // Zooms in by Global.zoomStep, anchored at the tap point, but only when no selection is
        // active.
        if(this.state != 0) return false;
        this.engine.zoomTo(this.engine.getZoom() + Global.zoomStep, x, y);
        return true;
    }

    @Override
    public void onSingleTapAt(float abs_x, float abs_y) {
        if(null != listener)
        {
            listener.toggleThumbView(this.currentPage);
        }
    }

    /**
     * The engine reports the visible page here; it becomes currentPage and is forwarded as a page
     * change.
     */
    @Override
    public void onPageSelected(final int pageno) {
        currentPage = pageno;
        if(null != listener)
        {
            listener.onPdfPageChanged(currentPage);
        }
    }

    @Override
    public void onVisibilityChanged(boolean p) {
        // NOP
    }

    @Override
    public void onZoomChanged() {
        if(null != listener)
        {
            listener.onZoomChanged();
        }
    }

    @Override
    public void onScrollBy(float dx, float dy) {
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
     * Acts only while a selection is active, so selectedPage is non-null here. A negative target
     * value skips the jump, and the selection is cleared either way.
     */
    public void goToLink()
    {
        if(state != 100) return;
        if(selectedPage.getPdfPage() == null) return;
        if(selectedLink == null) return;
        int target_ref = selectedLink.a();
        if(target_ref >= 0)
        {
            engine.gotoPage(target_ref);
        }
        this.clearSelection();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(engine == null)
            return;
        engine.draw(canvas);

        drawSelection(canvas);

        // The first draw only records that drawing has started; pending jumps wait until a later
        // frame.
        if(!firstDrawDone)
        {
            firstDrawDone = true;
            return;
        }

        int page = pendingPage;
        if(page >= 0)
        {
            // Reset before gotoPage so that a repaint caused by the jump does not repeat it.
            pendingPage = -1;
            engine.gotoPage(page);
        }
    }

    /**
     * After the first draw, a change in height resizes the engine in place and resets it to
     * minimum zoom. Any other change, for example 1080x1920 to 1200x1920, rebuilds the engine,
     * which reopens at startPage. In both cases the page that was current is queued in pendingPage
     * so the next draw returns to it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        new StringBuilder().append("onSizeChanged() w=")
                .append(w)
                .append(" h=")
                .append(h)
                .append(" oldw=")
                .append(oldw)
                .append(" oldh= ")
                .append(oldh);
        super.onSizeChanged(w, h, oldw, oldh);
        if(engine == null) return;

        if(!firstDrawDone)
        {
            engine.resize(w, h);
            return;
        }

        // Taken from the current engine before any resize or rebuild; this local shadows the
        // selectedPage field.
        LinkEvent selectedPage = engine.getPage(currentPage);

        if(h != oldh)
        {
            engine.resize(w, h);
            invalidate();

            if(engine.getMinZoom() != engine.getZoom())
            {
                engine.zoomTo(engine.getMinZoom(), 0, 0);
            }
            if(selectedPage != null)
            {
                pendingPage = selectedPage.getPageNo();
                invalidate();
            }
        }
        else
        {
            rebuildEngine();
            engine.resize(w, h);
            invalidate();

            if(selectedPage != null)
            {
                this.pendingPage = selectedPage.getPageNo();
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if(engine == null) return false;
        return engine.onTouch(event);
    }

    /**
     * Only the reference to document is dropped; the Document object itself is not closed here.
     */
    public void close()
    {
        // release engine and document
        if(null != engine)
        {
            engine.close();
            engine = null;
        }
        if(null != document)
        {
            document = null;
        }
        this.selectedLink = null;
        this.hitInfo = null;
        this.selectedPage = null;
        this.selectionRect = null;

        // With engine already null, clearSelection skips setStatus, but it still resets state and
        // sends (null, null) to the listener.
        if(state == 100)
        {
            clearSelection();
        }
    }

    /**
     * Needs an open engine.
     */
    public int getPageSize(int pageno)
    {
        return this.engine.getPageSize(pageno);
    }

    /**
     * Needs an open engine; the matches can then be stepped through with findNext.
     */
    public void search(String text, boolean matchCase, boolean wholeWord)
    {
        engine.find(text, matchCase, wholeWord);
    }

    /**
     * Goes to the next (1) or previous (-1) search hit.
     */
    public void findNext(int direction)
    {
        if (engine != null) engine.findNext(direction);
    }

    /**
     * Ignores page numbers the engine does not know. It jumps right away and also sets
     * pendingPage, so the next draw after the first jumps again.
     */
    public void goToPage(int pageno)
    {
        new StringBuilder().append("goToPage pageno=").append(pageno);
        if(this.engine == null) return;
        LinkEvent target_page = engine.getPage(pageno);
        if(target_page == null) return;

        if(engine.getZoom() != engine.getMinZoom())
        {
            engine.zoomTo(engine.getMinZoom(), 0, 0);
        }
        pendingPage = pageno;
        invalidate();

        engine.gotoPage(pageno);
        if(listener != null)
            listener.onPdfPageChanged(pageno);
    }

    public void setPDFViewEventListener(PdfViewEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * close runs first, so a selection that was active is cleared and reported before the new
     * document is shown.
     */
    public void open(Document doc, int startPage, int orientation) {
        close();

        this.startPage = startPage;

        this.document = doc;
        rebuildEngine();
    }
}
