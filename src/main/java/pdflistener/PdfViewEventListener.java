package pdflistener;

import com.radaee.pdf.Page;

import pdfview.LinkEvent;

/**
 * What the PDF viewer and its thumbnail strip tell the PDF screen.
 */
public interface PdfViewEventListener {

    /** The document is laid out and ready. */
    void onPageRendered();

    /** A touch reached the viewer on this page. */
    void onPageTapped(int pageno);

    /** A single tap on a page that hit no link: shows or hides the thumbnails at this page. */
    void toggleThumbView(int pageno);

    /** A thumbnail was chosen. */
    void onPageSelected(int pageno);

    /** A link was tapped; null when the selection was cleared. */
    void onLinkClicked(LinkEvent page, Page.a_2 link);

    void onTextSelected(String text);

    void onZoomChanged();

    /** The viewer scrolled to another page. */
    void onPdfPageChanged(int pageno);

    /** The viewer's selection was cleared; nothing needs it. */
    default void onSelectionCleared() {
    }
}
