/* Stand-in for the PDF viewer SDK (not served): only the members this app calls, written from its callers; pages are rendered by android.graphics.pdf.PdfRenderer. */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * An opened PDF: f(path, password) opens it, c() counts its pages, a() closes it. Page sizes are
 * in PDF points.
 */
public class Document {
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private float[] widths = new float[0];
    private float[] heights = new float[0];

    /**
     * Opens the file: 0 when it opened, -10 when the file cannot be read, -2 for an encrypted
     * document, -3 for a damaged one or one that is not a PDF.
     */
    public int f(String path, String password) {
        a();
        try {
            descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException | RuntimeException e) {
            return -10;
        }
        try {
            renderer = new PdfRenderer(descriptor);
            int count = renderer.getPageCount();
            widths = new float[count];
            heights = new float[count];
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                widths[i] = page.getWidth();
                heights[i] = page.getHeight();
                page.close();
            }
            return 0;
        } catch (SecurityException e) {
            a();
            return -2;
        } catch (IOException | RuntimeException e) {
            a();
            return -3;
        }
    }

    public int c() {
        return widths.length;
    }

    public void a() {
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (IOException | RuntimeException ignored) {
        }
        renderer = null;
        descriptor = null;
        widths = new float[0];
        heights = new float[0];
    }

    public float getPageWidth(int pageno) { return widths[pageno]; }
    public float getPageHeight(int pageno) { return heights[pageno]; }

    /** Draws the page scaled to the bitmap. */
    public synchronized void renderPage(int pageno, Bitmap bitmap) {
        if (renderer == null) return;
        bitmap.eraseColor(0xffffffff);
        PdfRenderer.Page page = renderer.openPage(pageno);
        try {
            Matrix m = new Matrix();
            m.setScale(bitmap.getWidth() / widths[pageno], bitmap.getHeight() / heights[pageno]);
            page.render(bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            page.close();
        }
    }

    /** The first page from 'from' on whose text the word occurs, or -1 (Android 15 and later). */
    public synchronized int findPage(String text, int from) {
        if (renderer == null || android.os.Build.VERSION.SDK_INT < 35) return -1;
        for (int i = Math.max(0, from); i < c(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            try {
                if (!page.searchText(text).isEmpty()) return i;
            } finally {
                page.close();
            }
        }
        return -1;
    }

    /** The links of a page, in PDF points with the origin at the bottom left (Android 15 and later). */
    public synchronized java.util.List<Page.a_2> getLinks(int pageno) {
        java.util.List<Page.a_2> links = new java.util.ArrayList<Page.a_2>();
        if (renderer == null || android.os.Build.VERSION.SDK_INT < 35) return links;
        PdfRenderer.Page page = renderer.openPage(pageno);
        try {
            for (android.graphics.pdf.content.PdfPageLinkContent link : page.getLinkContents()) {
                for (android.graphics.RectF r : link.getBounds()) {
                    links.add(new Page.a_2(new float[] {r.left, heights[pageno] - r.bottom, r.right, heights[pageno] - r.top},
                            link.getUri() == null ? null : link.getUri().toString(), -1));
                }
            }
        } finally {
            page.close();
        }
        return links;
    }
}
