/*
 * Drawing contract for text and rectangles in scaled coordinates, with a DrawContext style
 * supplied through setStyle.
 */
package app.draw;

import app.draw.DrawContext;
import app.draw.UpdateRequest;

public interface Painter {

	public void drawText(String text, double scaledX, double scaledY,
			double scaledW, String direction, double scaleRatio,
			UpdateRequest characterHolder);

	public void drawRect(double scaledX, double scaledY, double scaledW,
			double scaledH);
	
	public void setStyle(DrawContext info);
}
