package app.ui.action;

import android.graphics.Bitmap;

/**
 * A bar that hosts a screen's action button.
 */
public interface ScreenContentView {
    /** Shows or hides the action button; the text is its accessibility label. */
    void setActionButtonVisible(boolean visible, String text);

    void setActionButtonIcons(Bitmap normal, Bitmap pressed);

    void setActionButtonListener(SignatureCallback listener);
}
