package app.ui.header;

/**
 * Extension of interface {@link SwitchViewHost}, handling the display of certain texts in the header.
 */
public interface ScreenHost extends SwitchViewHost {

  /**
   * Sets the title of this activity.
   * @param title the new title.
   */
  void setScreenTitle(String title);

  /**
   * Resets this activity to its common settings.
   */
  void resetScreen();
}
