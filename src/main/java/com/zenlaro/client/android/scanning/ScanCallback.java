package com.zenlaro.client.android.scanning;

import android.graphics.Bitmap;

/**
 * Receives the text of a scanned barcode; with an image when the scan was started with image
 * capture.
 */
public interface ScanCallback {

    void onResult(String code);

    void onResultWithImage(String code, Bitmap image);
}
