/*
 * Extends ItemBase with left and right header borders and with per-index item margin and padding
 * borders.
 */
package app.layout;

import app.model2.Border;
import app.model4.ItemBase;

public interface Lookup extends ItemBase{

	public Border getLeftHeader();

	public Border getRightHeader();
    Border getItemMargin(int index);
    Border getItemPadding(int index);
}
