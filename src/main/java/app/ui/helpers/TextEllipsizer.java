package app.ui.helpers;

import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class TextEllipsizer {

	public static String ellipsize(TextView v, int maxWidth) {
		return ellipsizeText(v, maxWidth, null);
	}

	/**
	 * Ellipsize the existing text of {@code v} or the passed in {@code text}
	 *
	 * @return ellipsized text
	 */
	public static String ellipsizeText(TextView v, int maxWidth, String text) {
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int height = v.getMeasuredHeight();
		v.setLines(1); // one line only
		v.setSingleLine(true);
		v.setMinimumHeight(height); // keep the height measured before switching to a single line

		if (null == text) {
			text = v.getText().toString();
		}

		int length = text.length();

		TextUtils.TruncateAt tattype = TextUtils.TruncateAt.END;
		TextPaint paint = v.getPaint();
		StringBuffer ellipsizedText = new StringBuffer();

		if (length > 0) {
			ellipsizedText.append(TextUtils.ellipsize(text.subSequence(0, length), paint, maxWidth, tattype));
		}

		return ellipsizedText.toString();
	}

}
