package app.bluetooth.callback;

public interface CharacteristicCallback extends ConnectionListener {
   void onValueRead();

   /**
    * status is passed through as a raw int result of the write.
    */
   void onValueWritten(int status);
}
