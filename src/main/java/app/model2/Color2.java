/*
 * Pairs a font style byte and a font size byte with an int colour; the two-argument constructor
 * leaves the colour at -1. The style and size setters check their input against
 * CustomizationManager, while the constructors store whatever they get.
 */
package app.model2;

import app.customization.CustomizationManager;

public class Color2 {
    public static final Color2 OPAQUE_DEFAULT = new Color2((byte)0x0,(byte)0x1,0xFF000000);
    public static final Color2 OPAQUE_ALT = new Color2((byte)0x2,(byte)0x0,0xFF000000);
    private byte fontStyle;
    private byte fontSize;
    private int color = -1;

    public Color2(byte fontStyle, byte fontSize, int color) {
        // Delegates for style and size first, then overwrites the -1 default with the given
        // colour.
        this(fontStyle, fontSize);
        this.color = color;
    }

    public Color2(byte fontStyle, byte fontSize) {
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
    }

    public int getColor() {
        return this.color;
    }

    public byte getFontSize() {
        return this.fontSize;
    }

    public byte getFontStyle() {
        return this.fontStyle;
    }

    /**
     * Takes any int, -1 included, with no check.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * A font size that fails CustomizationManager.isFontSize is ignored without error.
     */
    public void setFontSize(byte fontSize) {
        if (CustomizationManager.isFontSize(fontSize)) {
            this.fontSize = fontSize;
        }
    }

    /**
     * A font style that fails CustomizationManager.isFontStyle is ignored without error.
     */
    public void setFontStyle(byte fontStyle) {
        if (CustomizationManager.isFontStyle(fontStyle)) {
            this.fontStyle = fontStyle;
        }
    }

}
