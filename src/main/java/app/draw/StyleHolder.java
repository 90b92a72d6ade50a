/*
 * Partial Painter that resolves its style id once at construction through DrawContext.resolveStyle
 * and keeps the DrawContext passed to setStyle for subclasses.
 */
package app.draw;

import app.draw.DrawContext;

public abstract class StyleHolder implements Painter {
    private final int styleId;
    protected DrawContext target;

    public StyleHolder(int styleId) {
        this.styleId = DrawContext.resolveStyle(styleId);
    }

    @Override
    public void setStyle(DrawContext info) {
        this.target = info;
    }

    public int getStyleId() {
        return this.styleId;
    }
}
