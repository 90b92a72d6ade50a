package com.zenlaro.client.android.scanning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import app.core2.ZenlaroClientProxy;
import scanner.DecodeResult;
import scanner.ScannerManager;

/**
 * Starts the in-app barcode scan ({@link ScanActivity}: camera preview, decoder and overlays) and
 * hands the first decoded code to the caller's {@link ScanCallback}.
 */
public class BarcodeScanner {

    private static BarcodeScanner instance;

    private ScanCallback callback;
    private boolean withImage;
    private byte barcodeType;
    private Activity scanActivity;

    public static synchronized BarcodeScanner getInstance() {
        if (instance == null) {
            instance = new BarcodeScanner();
        }
        return instance;
    }

    /**
     * The screen's settings are not needed by the scan itself.
     */
    public static BarcodeScanner getInstance(Object settings) {
        return getInstance();
    }

    /**
     * Opens the scan screen. showTitle and title label it; withImage asks for the cropped image of
     * the code along with its text; barcodeType is the screen's code type (21 RFID, 22 1D, 23 Data
     * Matrix, 24 QR).
     */
    public void start(ScanCallback callback, boolean showTitle, String title, boolean withImage, byte barcodeType) throws ScanException {
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();
        if (activity == null) {
            throw new ScanException("No activity to start the scanner from");
        }
        if (barcodeType == 21) {
            throw new ScanException("RFID tags cannot be read by the camera scanner");
        }
        this.callback = callback;
        this.withImage = withImage;
        this.barcodeType = barcodeType;
        Intent intent = new Intent(activity, ScanActivity.class);
        intent.putExtra(ScanActivity.EXTRA_TITLE, showTitle ? title : null);
        activity.startActivity(intent);
    }

    public byte getBarcodeType() {
        return barcodeType;
    }

    void onScanStarted(Activity activity) {
        this.scanActivity = activity;
    }

    /**
     * The decoder found codes: the first one goes to the callback, once, and the scan screen
     * closes.
     */
    void onScanResults(Context context, DecodeResult[] results) {
        ScanCallback target = this.callback;
        if (target == null || results == null || results.length == 0) {
            return;
        }
        this.callback = null;
        String code = results[0].getText();
        if (withImage) {
            Bitmap image = ScannerManager.getInstance(context).getCroppedImage(results[0].getRegion());
            target.onResultWithImage(code, image);
        } else {
            target.onResult(code);
        }
        stopScanning();
    }

    /**
     * Closes the scan screen; a pending callback gets no result.
     */
    public void stopScanning() {
        this.callback = null;
        if (scanActivity != null) {
            scanActivity.finish();
            scanActivity = null;
        }
    }

    /**
     * Stops the scan and lets the camera go.
     */
    public void release() {
        stopScanning();
        ScannerManager.getInstance(ZenlaroClientProxy.getInstance().getActivity()).setScanEnabled(false);
    }
}
