/*
 * Supplies border kind entries, top and bottom colours, and spacing computed for t and i with a
 * TextWidthMeasurer.
 */
package app.layout;

import app.kinds.KindEntry;
import app.model2.Color2;
import app.text.TextWidthMeasurer;

public interface Source {

	public KindEntry[] getBorders();

	public Color2 getTopColor();

	public Color2 getBottomColor();

	public int[] computeSpacing(int t, int i, TextWidthMeasurer measurer);
}
