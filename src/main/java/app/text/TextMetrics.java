package app.text;

import android.content.Context;
import android.widget.TextView;

import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;

/**
 * Width of a text as a text view shows it in a given text style (typeface and size of the style).
 */
public class TextMetrics {

    public static int computeWidth(String text, Color2 style, Context context) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        TextView view = new TextView(context);
        ViewStyleHelper.applyTextViewStyle(view, style);
        return (int) Math.ceil(view.getPaint().measureText(text));
    }
}
