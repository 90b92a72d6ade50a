package com.zenlaro.client.android.scanning;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeComponent;

import app.camera.CameraManager2;
import app.scanner.OverlayManager;
import app.scanner.overlay.ScanResultListener;
import app.scanner.overlay.ScanResultNotifier;
import scanner.DecodeResult;
import scanner.ScannerManager;

/**
 * Hosts the in-app decode stack: the decode component with the camera preview that the camera
 * manager picks for the device (it feeds frames to the decoder), and over it the overlays
 * (viewfinder, beep and vibration) that receive the results.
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
        HSMDecodeComponent root = new HSMDecodeComponent(this);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        CameraManager2.getInstance(this).addPreviewView(root, fill);
        root.addView(OverlayManager.createContainer(this), new FrameLayout.LayoutParams(fill));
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
        CameraManager2.getInstance(this).shutdown();
        super.onDestroy();
    }
}
