package app.customization;

import app.model2.ValueSource;

/**
 * Each accessor returns whatever the manager holds for one fixed short code; the no-argument ones
 * always use that exact code.
 */
public class LookupView implements ValueSource {

    private final CustomizationManager manager;

    /**
     * With prefetch set, listed code ranges are fetched once up front, in the order below; the
     * return values are discarded.
     */
    public LookupView(CustomizationManager manager, final boolean prefetch) {
        this.manager = manager;
        if (prefetch) {
            preloadRange((short) 1, (short) 34);
            preloadRange((short) 50, (short) 54);
            preloadRange((short) 61, (short) 76);
            preloadRange((short) 80, (short) 97);
            preloadRange((short) 425, (short) 442);
            preloadRange((short) 470, (short) 495);
            preloadRange((short) 800, (short) 803);
            preloadRange((short) 900, (short) 905);
            // This range comes after 900-905, so it is fetched last even though its codes are
            // lower.
            preloadRange((short) 450, (short) 454);
        }
    }

    private Object fetch(short code) {
        // With no manager, every accessor returns null and preloading fetches nothing.
        if (manager == null)
            return null;
        return manager.getIcon(code);
    }

    /**
     * Both bounds are inclusive, so 1 to 34 makes 34 fetches; from greater than to makes none.
     */
    private void preloadRange(short from, short to) {
        // The counter is an int, so a bound of Short.MAX_VALUE still ends the loop instead of
        // wrapping.
        for (int i = (int) from; i <= (int) to; i++)
            fetch((short) i);
    }

    // alt selects the entry that directly follows base
    private Object fetchOrNext(short base, boolean alt) {
        // For example, icon57(true) fetches 58 and icon57(false) fetches 57. The short cast would
        // wrap only for a base of Short.MAX_VALUE.
        return alt ? fetch((short) (base + 1)) : fetch(base);
    }

    @Override
    public Object icon57(boolean alt) {
        // Neither 57 nor 58 lies in any preload range, so this fetch is not warmed by the
        // constructor.
        return fetchOrNext((short) 57, alt);
    }

    @Override
    public Object icon491() {
        return fetch((short) 491);
    }

    @Override
    public Object icon433() {
        return fetch((short) 433);
    }

    @Override
    public Object icon903() {
        return fetch((short) 903);
    }

    @Override
    public Object icon25(boolean alt) {
        return fetchOrNext((short) 25, alt);
    }

    @Override
    public Object icon55(boolean alt) {
        // Codes 55 and 56 fall between the 50-54 and 61-76 preload ranges.
        return fetchOrNext((short) 55, alt);
    }

    @Override
    public Object icon69(boolean alt) {
        return fetchOrNext((short) 69, alt);
    }

    @Override
    public Object icon432() {
        return fetch((short) 432);
    }

    @Override
    public Object icon13(boolean alt) {
        return fetchOrNext((short) 13, alt);
    }

    @Override
    public Object icon481(boolean alt) {
        return fetchOrNext((short) 481, alt);
    }

    @Override
    public Object icon76() {
        return fetch((short) 76);
    }

    @Override
    public Object icon436() {
        return fetch((short) 436);
    }

    @Override
    public Object icon74(boolean alt) {
        return fetchOrNext((short) 74, alt);
    }

    @Override
    public Object icon480() {
        return fetch((short) 480);
    }

    @Override
    public Object icon800(boolean alt) {
        // Both 800 and 801 fall inside the 800-803 preload range.
        return fetchOrNext((short) 800, alt);
    }

    @Override
    public Object icon35(boolean alt) {
        // Codes 35 and 36 sit just past the 1-34 preload range.
        return fetchOrNext((short) 35, alt);
    }

    @Override
    public Object icon904(boolean alt) {
        // With alt set this fetches 905, the last code of the 900-905 range.
        return fetchOrNext((short) 904, alt);
    }

    @Override
    public Object icon483(boolean alt) {
        return fetchOrNext((short) 483, alt);
    }

    @Override
    public Object icon92(boolean alt) {
        return fetchOrNext((short) 92, alt);
    }

    @Override
    public Object icon439() {
        return fetch((short) 439);
    }

    @Override
    public Object icon65(boolean alt) {
        return fetchOrNext((short) 65, alt);
    }

    @Override
    public Object icon63(boolean alt) {
        return fetchOrNext((short) 63, alt);
    }

    @Override
    public Object icon472() {
        return fetch((short) 472);
    }

    @Override
    public Object icon94(boolean alt) {
        return fetchOrNext((short) 94, alt);
    }

    @Override
    public Object icon486(boolean alt) {
        return fetchOrNext((short) 486, alt);
    }

    @Override
    public Object icon27(boolean alt) {
        return fetchOrNext((short) 27, alt);
    }

    @Override
    public Object icon11(boolean alt) {
        return fetchOrNext((short) 11, alt);
    }

    @Override
    public Object icon67(boolean alt) {
        return fetchOrNext((short) 67, alt);
    }

    @Override
    public Object icon478(boolean alt) {
        return fetchOrNext((short) 478, alt);
    }

    @Override
    public Object icon427() {
        return fetch((short) 427);
    }

    @Override
    public Object icon437() {
        return fetch((short) 437);
    }

    @Override
    public Object icon442() {
        return fetch((short) 442);
    }

    @Override
    public Object icon430() {
        return fetch((short) 430);
    }

    @Override
    public Object icon440() {
        return fetch((short) 440);
    }

    @Override
    public Object icon470(boolean alt) {
        return fetchOrNext((short) 470, alt);
    }

    @Override
    public Object icon21(boolean alt) {
        return fetchOrNext((short) 21, alt);
    }

    @Override
    public Object icon476() {
        return fetch((short) 476);
    }

    @Override
    public Object icon475() {
        return fetch((short) 475);
    }

    @Override
    public Object icon88(boolean alt) {
        return fetchOrNext((short) 88, alt);
    }

    @Override
    public Object icon485() {
        return fetch((short) 485);
    }

    @Override
    public Object icon48(boolean alt) {
        // Codes 48 and 49 fall outside every preload range.
        return fetchOrNext((short) 48, alt);
    }

    @Override
    public Object icon477() {
        return fetch((short) 477);
    }

    @Override
    public Object icon434() {
        return fetch((short) 434);
    }

    @Override
    public Object icon802(boolean alt) {
        return fetchOrNext((short) 802, alt);
    }

    @Override
    public Object icon428() {
        return fetch((short) 428);
    }

    @Override
    public Object icon61(boolean alt) {
        return fetchOrNext((short) 61, alt);
    }

    @Override
    public Object icon80(boolean alt) {
        return fetchOrNext((short) 80, alt);
    }

    @Override
    public Object icon429() {
        return fetch((short) 429);
    }

    @Override
    public Object icon71() {
        return fetch((short) 71);
    }

    @Override
    public Object icon431() {
        return fetch((short) 431);
    }

    @Override
    public Object icon72(boolean alt) {
        return fetchOrNext((short) 72, alt);
    }

    @Override
    public Object icon494(boolean alt) {
        return fetchOrNext((short) 494, alt);
    }

    @Override
    public Object icon902() {
        return fetch((short) 902);
    }

    @Override
    public Object icon425() {
        return fetch((short) 425);
    }

    @Override
    public Object icon473(boolean alt) {
        return fetchOrNext((short) 473, alt);
    }

    @Override
    public Object icon33(boolean alt) {
        return fetchOrNext((short) 33, alt);
    }

    @Override
    public Object icon426() {
        return fetch((short) 426);
    }

    @Override
    public Object icon15(boolean alt) {
        return fetchOrNext((short) 15, alt);
    }

    @Override
    public Object icon488() {
        return fetch((short) 488);
    }

    @Override
    public Object icon441() {
        return fetch((short) 441);
    }

    @Override
    public Object icon96(boolean alt) {
        return fetchOrNext((short) 96, alt);
    }

    @Override
    public Object icon90(boolean alt) {
        return fetchOrNext((short) 90, alt);
    }

    @Override
    public Object icon900(boolean alt) {
        return fetchOrNext((short) 900, alt);
    }

    @Override
    public Object icon489(boolean alt) {
        return fetchOrNext((short) 489, alt);
    }

    @Override
    public Object icon86(boolean alt) {
        return fetchOrNext((short) 86, alt);
    }

    @Override
    public Object icon82(boolean alt) {
        return fetchOrNext((short) 82, alt);
    }

    @Override
    public Object icon19(boolean alt) {
        return fetchOrNext((short) 19, alt);
    }

    @Override
    public Object icon17(boolean alt) {
        return fetchOrNext((short) 17, alt);
    }

    @Override
    public Object icon29(boolean alt) {
        return fetchOrNext((short) 29, alt);
    }

    @Override
    public Object icon31(boolean alt) {
        return fetchOrNext((short) 31, alt);
    }

    @Override
    public Object icon438() {
        return fetch((short) 438);
    }

    @Override
    public Object icon84(boolean alt) {
        return fetchOrNext((short) 84, alt);
    }
}
