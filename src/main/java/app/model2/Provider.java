package app.model2;

/**
 * Icons of the dialogs, as the customization holds them (Bitmap or null); ValueSource extends
 * this, so implementers supply both. The boolean picks the pressed variant.
 */
public interface Provider {
    Object getCancelIcon(boolean pressed);
    Object getImage(boolean pressed);
    Object getIcon(boolean pressed);
    Object getOkIcon(boolean pressed);
    Object getBackIcon(boolean pressed);
    Object getSwitchIcon(boolean pressed);
    Object getSingleActionIcon();
    Object getMultiActionIcon();
    Object getClearIcon();
    Object getDropDownIcon();
    Object getCheckedImage();
    Object getDateIcon();
}
