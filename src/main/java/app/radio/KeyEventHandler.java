package app.radio;

import android.view.KeyEvent;

/**
 * Can be implemented to intercept key events.<p>
 */
public interface KeyEventHandler {

    boolean onKeyEvent(int keyCode, KeyEvent event);

}
