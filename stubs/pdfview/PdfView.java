/* Stand-in for the PDF viewer SDK (not served): only the members this app calls, written from its callers; pages are rendered by android.graphics.pdf.PdfRenderer. */
package pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.radaee.pdf.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * Lays the pages of a Document out in a scrollable, zoomable area and draws the visible ones.
 * Subclasses choose the layout.
 */
public abstract class PdfView {

    /** What the view hosting the engine is told. */
    public interface PdfViewCallback {
        void onSelectionCleared();
        void computeScroll();
        boolean onTapAt(float x, float y);
        void onEngineReady();
        void requestRedraw(boolean redrawPage);
        boolean onDoubleTapAt(float x, float y);
        void onSingleTapAt(float x, float y);
        void onPageSelected(int pageno);
        void onVisibilityChanged(boolean visible);
        void onZoomChanged();
        void onScrollBy(float dx, float dy);
        void onDrawPage(Canvas canvas, int[] pages, int[] views);
        void onDrawOverlay(Canvas canvas, LinkEvent page);
    }

    /** A point on a page: the page and the point in PDF coordinates. */
    public static class PdfHitResult {
        public int pageNo;
        public float x;
        public float y;
    }

    protected Document document;
    protected PdfViewCallback callback;
    protected LinkEvent[] pages = new LinkEvent[0];
    protected int gap;
    protected int viewWidth;
    protected int viewHeight;
    protected int contentWidth;
    protected int contentHeight;
    protected int offsetX;
    protected int offsetY;
    protected float zoom = 1f;
    protected int status;
    protected int currentPage = -1;
    private final Scroller scroller;
    private final GestureDetector gestures;
    private final Map<Integer, Bitmap> rendered = new HashMap<Integer, Bitmap>();
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean ready;
    private boolean[] singlePages;
    private String query;

    protected PdfView(Context context) {
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (callback != null && !callback.onTapAt(e.getX(), e.getY())) callback.onSingleTapAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return callback != null && callback.onDoubleTapAt(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(offsetX + (int) dx, offsetY + (int) dy);
                if (callback != null) callback.onScrollBy(dx, dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                scroller.fling(offsetX, offsetY, (int) -vx, (int) -vy, 0, maxOffsetX(), 0, maxOffsetY());
                redraw();
                return true;
            }
        });
    }

    public void open(Document document, int gap, int startPage, PdfViewCallback callback) {
        this.document = document;
        this.gap = gap;
        this.callback = callback;
        pages = new LinkEvent[document.c()];
        for (int i = 0; i < pages.length; i++) pages[i] = new LinkEvent(document, i);
        currentPage = startPage;
        if (viewWidth > 0) layout();
    }

    public void setPageFlags(boolean[] singlePages, boolean[] vertical, boolean rtl, boolean cover) {
        this.singlePages = singlePages;
    }

    /** Places each page (x, y, width, height, scale) and sets contentWidth / contentHeight. */
    protected abstract void layoutPages();

    protected void layout() {
        recycle();
        layoutPages();
        scrollTo(offsetX, offsetY);
        if (!ready && callback != null) {
            ready = true;
            if (currentPage >= 0 && currentPage < pages.length) gotoPage(currentPage);
            callback.onEngineReady();
        }
    }

    public void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        viewWidth = width;
        viewHeight = height;
        if (document != null) layout();
    }

    protected int maxOffsetX() { return Math.max(0, contentWidth - viewWidth); }
    protected int maxOffsetY() { return Math.max(0, contentHeight - viewHeight); }

    protected void scrollTo(int x, int y) {
        offsetX = Math.max(0, Math.min(x, maxOffsetX()));
        offsetY = Math.max(0, Math.min(y, maxOffsetY()));
        int page = pageAt(offsetX + viewWidth / 2, offsetY + viewHeight / 2);
        if (page >= 0 && page != currentPage) {
            currentPage = page;
            if (callback != null) callback.onPageSelected(page);
        }
        redraw();
    }

    private void redraw() {
        if (callback != null) callback.requestRedraw(false);
    }

    private int pageAt(int docX, int docY) {
        for (LinkEvent p : pages) {
            if (p.contains(docX, docY)) return p.getPageNo();
        }
        return -1;
    }

    public void computeScroll() {
        if (scroller.computeScrollOffset()) scrollTo(scroller.getCurrX(), scroller.getCurrY());
    }

    public boolean onTouch(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public PdfHitResult hitTest(int x, int y) {
        int page = pageAt(x + offsetX, y + offsetY);
        if (page < 0) return null;
        LinkEvent p = pages[page];
        PdfHitResult hit = new PdfHitResult();
        hit.pageNo = page;
        hit.x = (x + offsetX - p.x) / p.scale;
        hit.y = document.getPageHeight(page) - (y + offsetY - p.y) / p.scale;
        return hit;
    }

    public LinkEvent getPage(int pageno) {
        return pageno >= 0 && pageno < pages.length ? pages[pageno] : null;
    }

    public int getOffsetX() { return offsetX; }
    public int getOffsetY() { return offsetY; }
    public void setStatus(int status) { this.status = status; }
    public float getZoom() { return zoom; }
    public float getMinZoom() { return 1f; }
    public float getZoomScale() { return zoom; }

    /** Zooms to z (between 1 and 5), keeping the point (x, y) of the view in place. */
    public void zoomTo(float z, float x, float y) {
        float next = Math.max(getMinZoom(), Math.min(5f, z));
        float ratio = next / zoom;
        zoom = next;
        int ox = (int) ((offsetX + x) * ratio - x);
        int oy = (int) ((offsetY + y) * ratio - y);
        recycle();
        layoutPages();
        scrollTo(ox, oy);
        if (callback != null) callback.onZoomChanged();
    }

    public void gotoPage(int pageno) {
        LinkEvent p = getPage(pageno);
        if (p == null) return;
        scrollTo(p.x - gap, p.y - gap);
    }

    /** Height in pixels of the page as laid out. */
    public int getPageSize(int pageno) {
        LinkEvent p = getPage(pageno);
        return p == null ? 0 : p.height;
    }

    /** Starts a search: goes to the next page from the current one whose text holds the word. */
    public void find(String text, boolean matchCase, boolean wholeWord) {
        query = text;
        findNext(1);
    }

    /** Goes to the next (direction 1) or previous (-1) page holding the searched word, wrapping round. */
    public void findNext(int direction) {
        if (document == null || query == null || query.length() == 0 || pages.length == 0) return;
        int step = direction < 0 ? -1 : 1;
        for (int i = 1; i <= pages.length; i++) {
            int page = ((currentPage + step * i) % pages.length + pages.length) % pages.length;
            if (document.findPage(query, page) == page) {
                gotoPage(page);
                return;
            }
        }
    }

    public void draw(Canvas canvas) {
        for (LinkEvent p : pages) {
            int left = p.getViewX(offsetX);
            int top = p.getViewY(offsetY);
            if (left > viewWidth || top > viewHeight || left + p.width < 0 || top + p.height < 0 || p.width <= 0 || p.height <= 0) continue;
            Bitmap bitmap = rendered.get(p.getPageNo());
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888);
                document.renderPage(p.getPageNo(), bitmap);
                rendered.put(p.getPageNo(), bitmap);
            }
            canvas.drawBitmap(bitmap, left, top, pagePaint);
            if (callback != null) callback.onDrawOverlay(canvas, p);
        }
    }

    private void recycle() {
        for (Bitmap b : rendered.values()) b.recycle();
        rendered.clear();
    }

    public void close() {
        recycle();
        pages = new LinkEvent[0];
        document = null;
    }
}
