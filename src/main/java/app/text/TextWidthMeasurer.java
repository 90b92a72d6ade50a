/*
 * Measures the width of text in a given style, for sizing columns.
 */
package app.text;

import app.model2.Color2;

/**
 * @see TextLayout#computeColumnWidths
 */
public interface TextWidthMeasurer {
	public int measure(String text, Color2 textStyle);
}
