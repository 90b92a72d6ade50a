/*
 * Updates a screen's back button, status and wait texts, and adds or updates indicators keyed by
 * type and key.
 */
package app.bluetooth.callback;

import app.kinds.KindEntry;

public interface EventCallback {
   void setBackButtonText(String text);

   void setStatusText(String text);

   void updateIndicator(Byte type, String key, String value);

   void addIndicator(KindEntry entry);

   void setBackButtonEnabled(boolean flag);

   void setWaitText(String text);
}
