/* Stand-in for the PDF viewer SDK (not served): only the members this app calls, written from its callers; pages are rendered by android.graphics.pdf.PdfRenderer. */
package pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/** Small pages side by side; a tap on one selects it and tells the ThumbCallback. */
public class PdfThumbRenderer extends PdfView {

    public interface ThumbCallback {
        void onPageChanged(int pageno);
    }

    private ThumbCallback thumbCallback;
    private int selected = -1;
    private final Paint frame = new Paint();

    public PdfThumbRenderer(Context context) {
        super(context);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(4);
        frame.setColor(Color.BLUE);
    }

    public void setThumbCallback(ThumbCallback callback) {
        thumbCallback = callback;
    }

    @Override
    protected void layoutPages() {
        float maxHeight = 1;
        for (LinkEvent p : pages) maxHeight = Math.max(maxHeight, document.getPageHeight(p.getPageNo()));
        float scale = (viewHeight - 2 * gap) / maxHeight;
        int x = gap;
        for (LinkEvent p : pages) {
            p.scale = scale;
            p.width = Math.round(document.getPageWidth(p.getPageNo()) * scale);
            p.height = Math.round(document.getPageHeight(p.getPageNo()) * scale);
            p.x = x;
            p.y = gap;
            x += p.width + gap;
        }
        contentWidth = x;
        contentHeight = viewHeight;
    }

    /** Marks the page and scrolls it into view. */
    public void selectPage(int pageno) {
        selected = pageno;
        LinkEvent p = getPage(pageno);
        if (p != null) scrollTo(p.x + p.width / 2 - viewWidth / 2, 0);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PdfHitResult hit = hitTest((int) event.getX(), (int) event.getY());
            if (hit != null && hit.pageNo != selected) {
                selectPage(hit.pageNo);
                if (thumbCallback != null) thumbCallback.onPageChanged(hit.pageNo);
                return true;
            }
        }
        return super.onTouch(event);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        LinkEvent p = getPage(selected);
        if (p != null) canvas.drawRect(p.getViewX(offsetX), p.getViewY(offsetY), p.getViewX(offsetX) + p.width, p.getViewY(offsetY) + p.height, frame);
    }
}
