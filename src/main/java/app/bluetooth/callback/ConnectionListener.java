package app.bluetooth.callback;

/**
 * Base of the screen callbacks: beginUpdates comes before a batch of model changes, applyUpdates after it.
 */
public interface ConnectionListener {
   void applyUpdates();

   void beginUpdates();
}
