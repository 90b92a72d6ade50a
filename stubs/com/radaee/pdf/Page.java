/* Stand-in for the PDF viewer SDK (not served): only the members this app calls, written from its callers; pages are rendered by android.graphics.pdf.PdfRenderer. */
package com.radaee.pdf;

/** One page of a Document; d(x, y) finds the link at a point in PDF coordinates. */
public class Page {
    private final Document document;
    private final int pageno;

    /** A link: a() its target page (-1 for none), b() its rectangle [left, bottom, right, top], c() its URI. */
    public static class a_2 {
        private final float[] rect;
        private final String uri;
        private final int target;

        public a_2(float[] rect, String uri, int target) {
            this.rect = rect;
            this.uri = uri;
            this.target = target;
        }

        public int a() { return target; }
        public float[] b() { return rect.clone(); }
        public String c() { return uri; }
    }

    public Page(Document document, int pageno) {
        this.document = document;
        this.pageno = pageno;
    }

    public a_2 d(float x, float y) {
        for (a_2 link : document.getLinks(pageno)) {
            float[] r = link.b();
            if (x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3]) return link;
        }
        return null;
    }
}
