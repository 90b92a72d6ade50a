package app.ui.header;

import android.graphics.Bitmap;

/**
 * Allows to show a switch view button to allow view switching on sub screens.
 * The switch view button is designated for switching views of data records.
 */
public interface SwitchViewHost {
    /**
     * Sets the icons of the switch view button.
     * @param iconInList the icon for the list view state
     * @param iconInMap the icon for the map view state
     */
    void setSwitchViewIcons(Bitmap iconInList, Bitmap iconInMap);

    /**
     * Defines the buttons visibility state for the current screen.
     *
     * @param visible <i>true</i> if a button is shown
     */
    void setSwitchViewButtonVisible(boolean visible);

    /**
     * Sets the listener notified when the switch view button is clicked.
     *
     * @param switchViewListener the listener
     */
    void setSwitchViewButtonListener(SwitchViewListener switchViewListener);

    /**
     * Sets the button state to enabled or disabled.
     *
     * @param allowEnable if the button state should be enabled or disabled.
     */
    void setSwitchViewButtonEnabled(boolean allowEnable);
}
