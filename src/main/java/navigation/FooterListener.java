package navigation;

import android.graphics.Bitmap;

import app.navigation.NavigationListener;

/**
 * The footer bar as the screens drive it: its action-menu dialog, back and OK buttons,
 * visibility and navigation listener.
 */
public interface FooterListener {

    void dismissDialog();

    void setBackButton(String text, Bitmap defaultBitmap, Bitmap clickedBitmap);

    void setOkButton(String text, Bitmap defaultBitmap, Bitmap clickedBitmap);

    void setFooterbarVisible(boolean visible);

    void setNavigationListener(NavigationListener navigationListener);

    void setOkButtonEnabled(boolean enabled);
}
