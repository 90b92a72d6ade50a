package app.bluetooth.callback;

import app.kinds.KindEntry;

public interface EventCallback {
   void onEventStart(String name);

   void onEventStop(String name);

   /**
    * type is a boxed Byte, so implementations may receive null.
    */
   void onEventData(Byte type, String key, String value);

   void onEventObject(KindEntry entry);

   void onEventFlag(boolean flag);

   void onEventText(String text);
}
