package app.form4;

import event.EventInfo;
import app.model2.Theme;

/**
 * Event information and theme, plus a maximum item count and a message text.
 */
public interface FormContext extends EventInfo, Theme {

    int getMaxItems();

    String getMessageText();
}
