/* Stand-in for the PDF viewer SDK (not served): only the members this app calls, written from its callers; pages are rendered by android.graphics.pdf.PdfRenderer. */
package com.radaee.pdf;

import android.app.Activity;

/** Engine-wide settings. */
public final class Global {
    /** How much one double tap zooms in. */
    public static float zoomStep = 1f;

    /** The view mode documents open in: 0, the vertical scroll layout, the one layout here. */
    public static int viewMode = 0;

    private Global() {
    }

    /** Nothing to set up: PdfRenderer needs no native libraries or licence here. */
    public static boolean Init(Activity activity) {
        return activity != null;
    }

    public static int getViewMode() {
        return viewMode;
    }

    /** This stand-in writes no temporary files, so there are none to remove. */
    public static void RemoveTmp() {
    }
}
