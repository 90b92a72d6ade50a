package app.hint;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

/**
 * A hint text in the typeface, style and size (pixels) of the field it is shown in.
 */
public class StyledHintSpan extends SpannableString {

    public StyledHintSpan(Typeface typeface, String text, int fontStyle, Float textSize) {
        super(text);
        int end = text.length();
        if (typeface != null) {
            setSpan(new TypefaceSpan(typeface), 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        setSpan(new StyleSpan(fontStyle), 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (textSize != null) {
            setSpan(new AbsoluteSizeSpan(Math.round(textSize)), 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }
}
