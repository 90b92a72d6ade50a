/*
 * Declares thirty-two int getters and five getters returning ColorPair, on top of the inherited
 * Metrics measurements; two of the int getters end in Style rather than Color.
 */
package app.model2;

/**
 * The colours of the screens by their role, on top of Metrics; ColorScheme serves them from its
 * customizable colour slots and gradients.
 */
public interface Canvas2 extends Metrics {
    int getDividerColor();
    int getInvalidColor();
    int getFocusColor();
    int getAccentColor();
    int getStrokeColor();
    int getSecondaryTextColor();
    int getBaseColor();
    int getFrameColor();
    int getSelectionFrameColor();
    int getTodayColor();
    int getAnchorP();
    int getHeaderColor();
    int getHeaderTextColor();
    int getAxisA();
    int getSelectedTextColor();
    int getTextColor();
    int getHintColor();
    int getBackgroundColor();
    int getInactiveColor();
    int getFooterSeparatorStyle();
    int getAnchorColor();
    int getBorderColor();
    int getSelectedFrameColor();
    int getScrollbarColor();
    int getSpanR();
    int getPressedBackgroundColor();
    int getSpanT();
    int getSpanU();
    int getHighlightColor();
    int getHeaderSeparatorStyle();
    int getCheckedTextColor();
    int getSelectionColor();
    /**
     * These pairs may be blended, and ColorPair.getSolid throws for a blended pair, so a caller
     * that needs a single value uses average, which handles both cases.
     */
    ColorPair getSeparatorColors();
    ColorPair getHeaderBackground();
    ColorPair getToolBarColorPair();
    ColorPair getCardColorPair();
    ColorPair getBackgroundColors();
}
