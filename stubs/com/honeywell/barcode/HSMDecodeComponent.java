/* Stand-in for the camera barcode decoder SDK (not served): only the members this app calls, written from its callers; decoding is handed on to zxing. */
package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view the decoder's camera preview and overlays are placed in. */
public class HSMDecodeComponent extends FrameLayout {
    public HSMDecodeComponent(Context context) {
        super(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
