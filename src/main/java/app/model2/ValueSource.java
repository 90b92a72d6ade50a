/*
 * Widens Provider's twelve icon methods with sixty-one more, declared in two runs that are each in
 * alphabetical order: thirty-eight that take the pressed flag, then twenty-three with no argument.
 * An implementation has to supply all seventy-three.
 */
package app.model2;

/**
 * Icons of the screens and widgets on top of those of Provider, so an implementation must supply
 * both sets. Every result is an untyped Object (a Bitmap or null) that callers cast; the boolean
 * picks the pressed variant.
 */
public interface ValueSource extends Provider {
    /**
     * Several names here have a no-argument disabled or selected counterpart in the second run,
     * such as getCompactPlusIcon with getCompactPlusDisabledIcon, or getItemImage with
     * getItemSelectedImage.
     */
    Object getAlternateItemImage(boolean pressed);
    Object getButtonImage(boolean pressed);
    Object getCaptureImageIcon(boolean pressed);
    Object getCaptureLocationIcon(boolean pressed);
    Object getCheckboxUncheckedIcon(boolean pressed);
    Object getChooseImageIcon(boolean pressed);
    Object getCollapsedIcon(boolean pressed);
    Object getCompactMinusIcon(boolean pressed);
    Object getCompactPlusIcon(boolean pressed);
    Object getDayIcon(boolean pressed);
    Object getDefaultIcon(boolean pressed);
    Object getEditIcon(boolean pressed);
    Object getEmailIcon(boolean pressed);
    Object getEmptyIcon(boolean pressed);
    Object getExpandedIcon(boolean pressed);
    Object getGridModeSwitchIcon(boolean pressed);
    Object getInvertedMultiSelectionImage(boolean pressed);
    Object getInvertedUncheckedImage(boolean pressed);
    Object getItemImage(boolean pressed);
    Object getListModeSwitchIcon(boolean pressed);
    Object getMapIcon(boolean pressed);
    Object getMenuIcon(boolean pressed);
    Object getMinusIcon(boolean pressed);
    Object getMultiSelectionImage(boolean pressed);
    Object getNextIcon(boolean pressed);
    Object getNextRowIcon(boolean pressed);
    Object getPlusIcon(boolean pressed);
    Object getPreviousIcon(boolean pressed);
    Object getPreviousRowIcon(boolean pressed);
    Object getSettingsIcon(boolean pressed);
    Object getSideBarIcon(boolean pressed);
    Object getSwitchBackIcon(boolean pressed);
    Object getSwitchToDetailIcon(boolean pressed);
    Object getSwitchToTableIcon(boolean pressed);
    Object getTableIcon(boolean pressed);
    Object getThreeDotIcon(boolean pressed);
    Object getUncheckedImage(boolean pressed);
    Object getWeekIcon(boolean pressed);
    /**
     * Methods from here on take no flag, so each yields a single image whatever the pressed state.
     */
    Object getAlternateItemSelectedImage();
    Object getAscendingIcon();
    Object getButtonDisabledImage();
    Object getButtonFocusedImage();
    Object getCompactMinusDisabledIcon();
    Object getCompactPlusDisabledIcon();
    Object getDateTimeIcon();
    Object getDescendingIcon();
    /**
     * The numbered images, getFirstImage to getSeventhImage, follow alphabetical rather than
     * numeric order, so their declaration order says nothing about their number.
     */
    Object getFifthImage();
    Object getFirstImage();
    Object getFourthImage();
    /**
     * The inverted checked image takes no flag, unlike the inverted unchecked and inverted
     * multi-selection images above.
     */
    Object getInvertedCheckedImage();
    Object getItemSelectedImage();
    Object getMinusDisabledIcon();
    Object getPlusDisabledIcon();
    Object getScanIcon();
    Object getSearchIcon();
    Object getSecondImage();
    Object getSeventhImage();
    Object getSixthImage();
    Object getThirdImage();
    Object getTimeIcon();
    Object getUnsortedIcon();
}
