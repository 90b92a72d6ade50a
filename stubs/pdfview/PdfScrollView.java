/* Stand-in for the PDF viewer SDK (not served): only the members this app calls, written from its callers; pages are rendered by android.graphics.pdf.PdfRenderer. */
package pdfview;

import android.content.Context;

/** Pages one below the other, as wide as the view (times the zoom). */
public class PdfScrollView extends PdfView {
    public PdfScrollView(Context context) {
        super(context);
    }

    @Override
    protected void layoutPages() {
        float maxWidth = 1;
        for (LinkEvent p : pages) maxWidth = Math.max(maxWidth, document.getPageWidth(p.getPageNo()));
        float scale = (viewWidth - 2 * gap) * zoom / maxWidth;
        int y = gap;
        contentWidth = 0;
        for (LinkEvent p : pages) {
            p.scale = scale;
            p.width = Math.round(document.getPageWidth(p.getPageNo()) * scale);
            p.height = Math.round(document.getPageHeight(p.getPageNo()) * scale);
            p.x = gap;
            p.y = y;
            y += p.height + gap;
            contentWidth = Math.max(contentWidth, p.width + 2 * gap);
        }
        contentHeight = y;
    }
}
