/*
 * Extends the viewfinder so that each batch of decoded results first gets the parent handling,
 * then a beep, then a vibration, and is then handed to the registered listeners. Before the
 * listeners are called, notifyCleared runs. Any exception along this path is logged through
 * DebugLog rather than thrown to the caller.
 */
package app.scanner.overlay;

import android.content.Context;

import scanner.DecodeResult;

import app.scanner.ResultListener;
import app.scanner.ViewfinderView;

import app.log.DebugLog;

public class ScanResultNotifier extends ViewfinderView {

  public ScanResultNotifier(final Context context) {
    super(context);
  }

  private void notifyListeners(final DecodeResult[] results) {
    try {
      this.notifyCleared();
      // Each listener is cast to ScanResultListener. If a listener is of another kind, or if it
      // throws, the loop ends there and the remaining listeners are skipped.
      for (final ResultListener listener : this.getResultListeners()) {
        ((ScanResultListener) listener).onScanResults(results);
      }
    } catch (final Exception e) {
      DebugLog.logException(e);
    }
  }

  @Override
  protected void onResults(final DecodeResult[] results) {
    try {
      super.onResults(results);
      this.beep();
      this.vibrate();
      this.notifyListeners(results);
    } catch (final Exception e) {
      DebugLog.logException(e);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void clearResultListeners() {
    super.clearResultListeners();
  }

  @Override
  protected void onPreviewFrame(final byte[] data, final int w, final int h) {
    super.onPreviewFrame(data, w, h);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
