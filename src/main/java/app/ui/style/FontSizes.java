/*
 * Measures text and converts dp gaps into static pixel fields shared across the app. Constructing
 * an instance styles a scratch TextView four times and stores one line height for each style. It
 * also sets the padding and gap fields, so it must be built with a Context before any reader uses
 * them. Each new instance overwrites the fields.
 */
package app.ui.style;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import app.model2.Color2;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;

public class FontSizes {

    public static int minLeftPad;


    public static int minMultiLinePad;


    public static Typeface iconTypeface;


    public static int lineHeightNormal;
    public static int lineHeightBold;
    public static int lineHeightItalic;
    public static int lineHeightBoldItalic;

    public static int labelGap;
    public static int tabGap;
    public static int innerGap;

    public static int outerGap;



    public FontSizes(Context context) {
        TextView tv = new TextView(context);
        // Only the second byte of Color2 changes between the four measurements, 0 to 3.
        ViewStyleHelper.applyTextStyleWithFallback(tv, new Color2((byte)1, (byte)0), -16777216);
        Paint.FontMetrics fm = tv.getPaint().getFontMetrics();
        // The line height is the font's full extent (fm.top is negative) plus 18 dp. For example,
        // top -20 and bottom 5 at density 2 give 20 + 5 + 36 = 61 px.
        lineHeightNormal = (int) (-fm.top + fm.bottom + DisplayUtils.dpToPx(18.0F));
        ViewStyleHelper.applyTextStyleWithFallback(tv, new Color2((byte)1, (byte)1), -16777216);
        fm = tv.getPaint().getFontMetrics();
        lineHeightBold = (int) (-fm.top + fm.bottom + DisplayUtils.dpToPx(18.0F));
        ViewStyleHelper.applyTextStyleWithFallback(tv, new Color2((byte)1, (byte)2), -16777216);
        fm = tv.getPaint().getFontMetrics();
        lineHeightItalic = (int) (-fm.top + fm.bottom + DisplayUtils.dpToPx(18.0F));
        ViewStyleHelper.applyTextStyleWithFallback(tv, new Color2((byte)1, (byte)3), -16777216);
        fm = tv.getPaint().getFontMetrics();
        lineHeightBoldItalic = (int) (-fm.top + fm.bottom + DisplayUtils.dpToPx(18.0F));

        // The pad is clamped to at least 1 px, so a density of 0.75, which truncates to 0, still
        // leaves a visible pad.
        int pad = (int) DisplayUtils.dpToPx(1.0F); if (pad < 1) pad = 1;
        minLeftPad = pad;
        // 1.5 dp with a floor of 2 px: density 1 gives 1, raised to 2, and density 2 gives 3.
        minMultiLinePad = (int) DisplayUtils.dpToPx(1.5f); if (minMultiLinePad < 2) minMultiLinePad = 2;

        labelGap = (int) DisplayUtils.dpToPx(6.0F);
        tabGap = (int) DisplayUtils.dpToPx(3.0F);

        innerGap = (int) DisplayUtils.dpToPx(3.0F);

        outerGap = (int) DisplayUtils.dpToPx(3.0F);

    }
}
