package navigation;

import android.graphics.Bitmap;

import app.navigation.NavigationListener;

/**
 * What a screen sets on its footer bar: the back and OK buttons, their navigation listener, the
 * bar's visibility, and the footer's open dialog.
 */
public interface FooterListener {

    void dismissDialog();

    void setBackButton(String text, Bitmap defaultBitmap, Bitmap clickedBitmap);

    void setOkButton(String text, Bitmap defaultBitmap, Bitmap clickedBitmap);

    void setFooterbarVisible(boolean visible);

    void setNavigationListener(NavigationListener navigationListener);

    void setOkButtonEnabled(boolean enabled);
}
