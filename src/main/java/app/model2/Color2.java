package app.model2;

import app.customization.CustomizationManager;

public class Color2 {
    public static final Color2 OPAQUE_DEFAULT = new Color2((byte)0x0,(byte)0x1,0xFF000000);
    public static final Color2 OPAQUE_ALT = new Color2((byte)0x2,(byte)0x0,0xFF000000);
    private byte kind;
    private byte variant;
    /**
     * Stays -1 when the two-argument constructor is used.
     */
    private int color = -1;

    public Color2(byte kind, byte variant, int color) {
        this(kind, variant);
        this.color = color;
    }

    public Color2(byte kind, byte variant) {
        this.kind = kind;
        this.variant = variant;
    }

    public int getColor() {
        return this.color;
    }

    public byte getVariant() {
        return this.variant;
    }

    public byte getKind() {
        return this.kind;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * A variant that fails CustomizationManager.isFontSize is ignored without error.
     */
    public void setVariant(byte variant) {
        if (CustomizationManager.isFontSize(variant)) {
            this.variant = variant;
        }
    }

    /**
     * A kind that fails CustomizationManager.isFontStyle is ignored without error.
     */
    public void setKind(byte kind) {
        if (CustomizationManager.isFontStyle(kind)) {
            this.kind = kind;
        }
    }

}
