package app.bluetooth.callback;

/**
 * Brackets a read with start and finish signals, no data.
 */
public interface ReadCallback {
   void onReadStarted();

   void onReadFinished();
}
