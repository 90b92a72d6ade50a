package keys;

import android.view.KeyEvent;

/**
 * The character a key press types, as the hotkey text of the question and menu screens.
 */
public class KeyCharUtils {

    /**
     * The typed character, or for keys that report none the digit or letter on the key; an empty
     * string for keys that type nothing (navigation, modifiers, space).
     */
    public static String charFor(int keyCode, int unicodeChar) {
        if (unicodeChar > ' ' && !Character.isISOControl(unicodeChar)) {
            return String.valueOf((char) unicodeChar);
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
        }
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return String.valueOf((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
        }
        return "";
    }
}
