package app.bluetooth.callback;

public interface CharacteristicCallback extends ConnectionListener {
   void focusSearchBar();

   /**
    * index is the position of the input that takes the focus.
    */
   void focusItem(int index);
}
