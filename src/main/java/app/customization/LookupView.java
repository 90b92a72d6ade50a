/*
 * Serves its ValueSource icon and image getters by passing a fixed short code to
 * CustomizationManager.getIcon and returning the result, or null when no manager was given.
 * Getters with an alt flag go through fetchOrNext and read one of two adjacent codes, the base or
 * the base plus one. The other getters call fetch with a single code. With prefetch true, the
 * constructor first calls fetch on each code of nine inclusive ranges, before any getter can run,
 * and keeps none of the returned objects.
 */
package app.customization;

import app.model2.ValueSource;

public class LookupView implements ValueSource {

    /**
     * May be null. fetch checks it on every call, so with a null manager every getter returns null
     * and the prefetch loop fetches nothing.
     */
    private final CustomizationManager manager;

    public LookupView(CustomizationManager manager, final boolean prefetch) {
        this.manager = manager;
        // Both ends of each range are included, so 1 to 34 makes 34 fetch calls and the nine
        // ranges make 132 in all. Codes that getters read but that lie outside these ranges, such
        // as 35, 48, 55 and 57, are fetched only when their getter runs.
        if (prefetch) {
            preloadRange((short) 1, (short) 34);
            preloadRange((short) 50, (short) 54);
            preloadRange((short) 61, (short) 76);
            preloadRange((short) 80, (short) 97);
            preloadRange((short) 425, (short) 442);
            preloadRange((short) 470, (short) 495);
            preloadRange((short) 800, (short) 803);
            preloadRange((short) 900, (short) 905);
            preloadRange((short) 450, (short) 454);
        }
    }

    /**
     * Hands back getIcon's result for the code unchanged; the null check is the only guard, and
     * the code gets no range check.
     */
    private Object fetch(short code) {
        if (manager == null)
            return null;
        return manager.getIcon(code);
    }

    /**
     * The counter is an int rather than a short so that i <= to can become false. With to equal to
     * Short.MAX_VALUE, a short counter would wrap to Short.MIN_VALUE after the last step and the
     * loop would never end. Each fetch result is dropped.
     */
    private void preloadRange(short from, short to) {
        for (int i = (int) from; i <= (int) to; i++)
            fetch((short) i);
    }

    // alt selects the entry that directly follows base
    private Object fetchOrNext(short base, boolean alt) {
        // For example, the accessor of code 57 fetches 58 when alt is true and 57 when it is false. The short cast would
        // wrap only for a base of Short.MAX_VALUE.
        return alt ? fetch((short) (base + 1)) : fetch(base);
    }

    @Override
    public Object getCancelIcon(boolean alt) {
        // 57 and 58 lie between the preloaded ranges 50-54 and 61-76, so this pair is never
        // prefetched.
        return fetchOrNext((short) 57, alt);
    }

    @Override
    public Object getSingleActionIcon() {
        return fetch((short) 491);
    }

    @Override
    public Object getMultiActionIcon() {
        return fetch((short) 433);
    }

    @Override
    public Object getClearIcon() {
        return fetch((short) 903);
    }

    @Override
    public Object getImage(boolean alt) {
        // Reads 25, or 26 when alt is true; both are in the preloaded 1-34 range.
        return fetchOrNext((short) 25, alt);
    }

    @Override
    public Object getIcon(boolean alt) {
        // 55 and 56 fall just after the preloaded 50-54 range and are not prefetched.
        return fetchOrNext((short) 55, alt);
    }

    @Override
    public Object getOkIcon(boolean alt) {
        return fetchOrNext((short) 69, alt);
    }

    @Override
    public Object getDropDownIcon() {
        return fetch((short) 432);
    }

    @Override
    public Object getBackIcon(boolean alt) {
        return fetchOrNext((short) 13, alt);
    }

    @Override
    public Object getSwitchIcon(boolean alt) {
        // With alt true this reads 482; both 481 and 482 lie in the preloaded 470-495 range.
        return fetchOrNext((short) 481, alt);
    }

    @Override
    public Object getCheckedImage() {
        // 76 is the last code of the 61-76 range and has no alt partner.
        return fetch((short) 76);
    }

    @Override
    public Object getDateIcon() {
        return fetch((short) 436);
    }

    @Override
    public Object getAlternateItemImage(boolean alt) {
        return fetchOrNext((short) 74, alt);
    }

    @Override
    public Object getAlternateItemSelectedImage() {
        return fetch((short) 480);
    }

    @Override
    public Object getButtonImage(boolean alt) {
        // This 800/801 pair and the list-mode pair 802/803 together read every code of the
        // preloaded 800-803 range.
        return fetchOrNext((short) 800, alt);
    }

    @Override
    public Object getCaptureImageIcon(boolean alt) {
        // 35 and 36 sit just past the preloaded 1-34 range, so this pair is fetched only on
        // demand.
        return fetchOrNext((short) 35, alt);
    }

    @Override
    public Object getCaptureLocationIcon(boolean alt) {
        // Reads 904 or 905. Together with settings 900/901, second image 902 and clear 903, every
        // code of the 900-905 range has a getter.
        return fetchOrNext((short) 904, alt);
    }

    @Override
    public Object getCheckboxUncheckedIcon(boolean alt) {
        return fetchOrNext((short) 483, alt);
    }

    @Override
    public Object getChooseImageIcon(boolean alt) {
        return fetchOrNext((short) 92, alt);
    }

    @Override
    public Object getAscendingIcon() {
        return fetch((short) 439);
    }

    @Override
    public Object getCollapsedIcon(boolean alt) {
        return fetchOrNext((short) 65, alt);
    }

    @Override
    public Object getCompactMinusIcon(boolean alt) {
        return fetchOrNext((short) 63, alt);
    }

    @Override
    public Object getButtonDisabledImage() {
        return fetch((short) 472);
    }

    @Override
    public Object getCompactPlusIcon(boolean alt) {
        return fetchOrNext((short) 94, alt);
    }

    @Override
    public Object getDayIcon(boolean alt) {
        return fetchOrNext((short) 486, alt);
    }

    @Override
    public Object getDefaultIcon(boolean alt) {
        return fetchOrNext((short) 27, alt);
    }

    @Override
    public Object getEditIcon(boolean alt) {
        return fetchOrNext((short) 11, alt);
    }

    /** 23 and 24: the one icon pair of the preloaded 1-34 range that no other accessor reads. */
    @Override
    public Object getEmailIcon(boolean alt) {
        return fetchOrNext((short) 23, alt);
    }

    @Override
    public Object getEmptyIcon(boolean alt) {
        return fetchOrNext((short) 67, alt);
    }

    @Override
    public Object getExpandedIcon(boolean alt) {
        return fetchOrNext((short) 478, alt);
    }

    @Override
    public Object getButtonFocusedImage() {
        return fetch((short) 427);
    }

    @Override
    public Object getCompactMinusDisabledIcon() {
        return fetch((short) 437);
    }

    @Override
    public Object getCompactPlusDisabledIcon() {
        return fetch((short) 442);
    }

    @Override
    public Object getDateTimeIcon() {
        return fetch((short) 430);
    }

    @Override
    public Object getDescendingIcon() {
        return fetch((short) 440);
    }

    @Override
    public Object getGridModeSwitchIcon(boolean alt) {
        return fetchOrNext((short) 470, alt);
    }

    @Override
    public Object getInvertedMultiSelectionImage(boolean alt) {
        return fetchOrNext((short) 21, alt);
    }

    @Override
    public Object getFifthImage() {
        return fetch((short) 476);
    }

    @Override
    public Object getFirstImage() {
        return fetch((short) 475);
    }

    @Override
    public Object getInvertedUncheckedImage(boolean alt) {
        return fetchOrNext((short) 88, alt);
    }

    @Override
    public Object getFourthImage() {
        return fetch((short) 485);
    }

    @Override
    public Object getItemImage(boolean alt) {
        // 48 and 49 fall below the preloaded 50-54 range and are fetched only on demand.
        return fetchOrNext((short) 48, alt);
    }

    @Override
    public Object getInvertedCheckedImage() {
        return fetch((short) 477);
    }

    @Override
    public Object getItemSelectedImage() {
        return fetch((short) 434);
    }

    @Override
    public Object getListModeSwitchIcon(boolean alt) {
        return fetchOrNext((short) 802, alt);
    }

    @Override
    public Object getMinusDisabledIcon() {
        return fetch((short) 428);
    }

    @Override
    public Object getMapIcon(boolean alt) {
        // The 61/62 pair starts a run of getters that together read every code from 61 to 76.
        return fetchOrNext((short) 61, alt);
    }

    @Override
    public Object getMenuIcon(boolean alt) {
        // 80/81 starts nine adjacent pairs that cover codes 80 to 97 exactly. They are read by
        // this getter and the switch-to-detail, week, switch-back, inverted-unchecked,
        // previous-row, choose-image, compact-plus and previous getters.
        return fetchOrNext((short) 80, alt);
    }

    @Override
    public Object getPlusDisabledIcon() {
        return fetch((short) 429);
    }

    @Override
    public Object getScanIcon() {
        return fetch((short) 71);
    }

    @Override
    public Object getSearchIcon() {
        return fetch((short) 431);
    }

    @Override
    public Object getMinusIcon(boolean alt) {
        return fetchOrNext((short) 72, alt);
    }

    @Override
    public Object getMultiSelectionImage(boolean alt) {
        return fetchOrNext((short) 494, alt);
    }

    @Override
    public Object getSecondImage() {
        return fetch((short) 902);
    }

    @Override
    public Object getSeventhImage() {
        return fetch((short) 425);
    }

    @Override
    public Object getNextIcon(boolean alt) {
        return fetchOrNext((short) 473, alt);
    }

    @Override
    public Object getNextRowIcon(boolean alt) {
        return fetchOrNext((short) 33, alt);
    }

    @Override
    public Object getSixthImage() {
        return fetch((short) 426);
    }

    @Override
    public Object getPlusIcon(boolean alt) {
        return fetchOrNext((short) 15, alt);
    }

    @Override
    public Object getThirdImage() {
        return fetch((short) 488);
    }

    @Override
    public Object getTimeIcon() {
        return fetch((short) 441);
    }

    @Override
    public Object getPreviousIcon(boolean alt) {
        return fetchOrNext((short) 96, alt);
    }

    @Override
    public Object getPreviousRowIcon(boolean alt) {
        return fetchOrNext((short) 90, alt);
    }

    @Override
    public Object getSettingsIcon(boolean alt) {
        return fetchOrNext((short) 900, alt);
    }

    @Override
    public Object getSideBarIcon(boolean alt) {
        return fetchOrNext((short) 489, alt);
    }

    @Override
    public Object getSwitchBackIcon(boolean alt) {
        return fetchOrNext((short) 86, alt);
    }

    @Override
    public Object getSwitchToDetailIcon(boolean alt) {
        return fetchOrNext((short) 82, alt);
    }

    @Override
    public Object getSwitchToTableIcon(boolean alt) {
        return fetchOrNext((short) 19, alt);
    }

    @Override
    public Object getTableIcon(boolean alt) {
        return fetchOrNext((short) 17, alt);
    }

    @Override
    public Object getThreeDotIcon(boolean alt) {
        return fetchOrNext((short) 29, alt);
    }

    @Override
    public Object getUncheckedImage(boolean alt) {
        return fetchOrNext((short) 31, alt);
    }

    @Override
    public Object getUnsortedIcon() {
        return fetch((short) 438);
    }

    @Override
    public Object getWeekIcon(boolean alt) {
        return fetchOrNext((short) 84, alt);
    }
}
