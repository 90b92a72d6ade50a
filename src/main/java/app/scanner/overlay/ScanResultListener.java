/*
 * Result listener that receives a batch of decoded results as one array.
 */
package app.scanner.overlay;

import scanner.DecodeResult;

import app.scanner.ResultListener;

public interface ScanResultListener extends ResultListener {
  void onScanResults(DecodeResult[] results);
}
