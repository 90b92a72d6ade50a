package app.text;

import android.content.Context;
import android.graphics.Paint;

import app.core.SplashScreenPrefs;
import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;

/**
 * Width in pixels of a text in a given style.
 */
public final class TextMeasurer {

    private TextMeasurer() {
    }

    public static int measureWidth(String text, Color2 style, Context context) {
        if (text == null) {
            return 0;
        }
        Paint paint = new Paint();
        if (style != null) {
            paint.setTypeface(ViewStyleHelper.getStyledTypeface(style));
            paint.setTextSize(SplashScreenPrefs.getScaledTextSize(style.getFontSize()));
        }
        return (int) Math.ceil(paint.measureText(text));
    }
}
