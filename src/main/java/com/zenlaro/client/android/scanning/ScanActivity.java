package com.zenlaro.client.android.scanning;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.scanner.OverlayManager;
import app.scanner.overlay.ScanResultListener;
import app.scanner.overlay.ScanResultNotifier;
import camera.CameraPreview;
import scanner.DecodeResult;
import scanner.ScannerManager;

/**
 * Hosts the in-app decode stack: the camera preview that feeds frames to the decoder, and the
 * overlays (viewfinder, beep and vibration) that receive the results.
 */
public class ScanActivity extends Activity implements ScanResultListener {

    static final String EXTRA_TITLE = "scanTitle";

    private ScanResultNotifier notifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        ScannerManager scanner = ScannerManager.getInstance(this);
        scanner.setScanEnabled(true);
        notifier = new ScanResultNotifier(this);
        notifier.addResultListener(this);
        scanner.addListener(notifier);
        FrameLayout root = new FrameLayout(this);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(new CameraPreview(this), fill);
        root.addView(OverlayManager.createContainer(this), fill);
        setContentView(root);
        BarcodeScanner.getInstance().onScanStarted(this);
    }

    @Override
    public void onScanResults(final DecodeResult[] results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BarcodeScanner.getInstance().onScanResults(ScanActivity.this, results);
            }
        });
    }

    @Override
    protected void onDestroy() {
        ScannerManager.getInstance(this).removeListener(notifier);
        super.onDestroy();
    }
}
