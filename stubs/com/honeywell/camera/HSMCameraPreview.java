/* Stand-in for the camera barcode decoder SDK (not served): only the members this app calls, written from its callers; decoding is handed on to zxing. */
package com.honeywell.camera;

import android.app.Activity;

/** The decoder's preview activity; this app names it in an Intent it never starts. */
public class HSMCameraPreview extends Activity {
}
