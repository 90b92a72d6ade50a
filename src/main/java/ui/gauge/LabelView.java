/*
 * A LinearLayout that paints one formatted value and its unit directly onto its canvas through
 * TextRenderer, using the canvas width as the size. setData stores the text, unit, style, colour
 * and the sign, alignment and unit-display flags, then invalidates. onDraw skips drawing when the
 * text is blank.
 */
package ui.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import app.model2.Color2;

import app.util.StringUtil;

import tiles.TextRenderer;

public class LabelView extends LinearLayout {

    private Color2 style;
    private String text = "";
    private String unit = "";
    private byte precision;
    private int textColor;
    private byte signMode;
    private byte alignMode;
    private boolean showSign;
    private boolean showUnit;

    public LabelView(final Context context) {
        super(context);
        // A LinearLayout does not call onDraw by default; this turns drawing on.
        setWillNotDraw(false);
    }

    public void setData(final Color2 textStyle, String text, String unit, byte precision, int textColor, byte signMode, byte align, boolean sign, boolean showUnit) {
        this.style = textStyle;

        // A null text or unit keeps the previous value, so both start as "" and are never null.
        if (text != null) {
            this.text = text;
        }
        if (unit != null) {
            this.unit = unit;
        }

        this.precision = precision;
        this.textColor = textColor;
        this.signMode = signMode;
        this.alignMode = align;
        this.showSign = sign;
        this.showUnit = showUnit;

        invalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // draw text
        if ( !StringUtil.isBlank(text)) {
            // The canvas width is passed as the size, so the text scales with the view's width.
            TextRenderer.drawValue(getContext(),
                    canvas,
                    text, unit,
                    style,
                    canvas.getWidth(), precision, textColor,
                    "-XXX.X", "XXX",
                    0,
                    signMode, alignMode, showSign, true, showUnit);
        }
    }
}
