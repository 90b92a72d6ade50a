package app.text;

import app.model2.Color2;

import app.store3.Profile;

import app.util.StringUtil;

public class TextLayout {
	/**
	 * Perform the actual text layout...
	 * 
	 * @param widthMeasurer
	 *            utility for measuring text width on some alien platform
	 * @param cellMargin
	 *            horizontal margin
	 * @return two element array with value and label column width
	 */
	public static int[] computeColumnWidths(TextWidthMeasurer widthMeasurer, Profile layout, String[] values,
			int availableWidth, int cellMargin) {
		Color2 cellFontTitle = new Color2((byte) 1, (byte) 0);
		Color2 cellFontValue = new Color2((byte) 0, (byte) 0);
		// The label width is estimated from six placeholder characters rather than from the real
		// label texts.
		int labelWidth = widthMeasurer.measure(repeatPlaceholder(6), cellFontTitle);
		int targetRows = values.length;
		// evaluate the average text width of the values
		int averageWidth = 0;
		for (int i = 0; i < targetRows; i++)
			averageWidth += widthMeasurer.measure(values[i], cellFontValue);
		// values must hold at least one entry. Integer division truncates the average.
		averageWidth /= targetRows;
		int value_width, label_width;
		// Each column gets cellMargin on both sides, so there are four margins in total.
		int totalFieldWidth = labelWidth + averageWidth + cellMargin * 4;
		if (totalFieldWidth > availableWidth) {
			// labels keep their width, values get the rest
			label_width = labelWidth + cellMargin * 2;
			value_width = availableWidth - label_width;
		} else {
			// the remaining space is split between both columns
			int remain = (availableWidth - totalFieldWidth) / 2;
			label_width = labelWidth + cellMargin * 2 + remain;
			value_width = averageWidth + cellMargin * 2 + (availableWidth - totalFieldWidth - remain);
		}
		// two element array is returned
		return new int[] { value_width, label_width };
	}

	public static String repeatPlaceholder(int length) {
		char[] repeated = new char[length];
		for (int t = 0; t < length; t++)
			repeated[t] = 'X';
		return new String(repeated);
	}

	/**
	 * Returns "" for null. When lines tie for length, the first of them wins.
	 */
	public static String longestLine(String text) {
		if (text == null) return "";
		String[] lines = StringUtil.splitString(text, "\n");
		if (lines == null || lines.length == 0) return text;
		int longestLength = lines[0].length();
		int longestIndex = 0;
		for (int t = 0; t < lines.length; t++) {
			if (lines[t].length() > longestLength) {
				longestLength = lines[t].length();
				longestIndex = t;
			}
		}
		return lines[longestIndex];
	}
}
