package app.bluetooth.callback;

/**
 * Carries no payload; only success or failure is reported.
 */
public interface ResultCallback2 {
   void onSuccess();

   void onFailure();
}
