/* Stand-in for the PDF viewer SDK (not served): only the members this app calls, written from its callers; pages are rendered by android.graphics.pdf.PdfRenderer. */
package pdfview;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

/** A page as laid out in a view: its place in the scrolled area and its scale from PDF points. */
public class LinkEvent {
    private final Document document;
    private final int pageNo;
    int x;
    int y;
    int width;
    int height;
    float scale;
    private Page page;

    LinkEvent(Document document, int pageNo) {
        this.document = document;
        this.pageNo = pageNo;
    }

    public int getPageNo() { return pageNo; }

    public Page getPdfPage() {
        if (page == null) page = new Page(document, pageNo);
        return page;
    }

    /** Left edge of the page in the view for the given scroll offset. */
    public int getViewX(int offsetX) { return x - offsetX; }

    public int getViewY(int offsetY) { return y - offsetY; }

    /** A PDF x (points) as pixels from the page's left edge. */
    public float toViewX(float pdfX) { return pdfX * scale; }

    /** A PDF y (points, upwards) as pixels from the page's top edge. */
    public float toViewY(float pdfY) { return (document.getPageHeight(pageNo) - pdfY) * scale; }

    boolean contains(int docX, int docY) {
        return docX >= x && docX < x + width && docY >= y && docY < y + height;
    }
}
