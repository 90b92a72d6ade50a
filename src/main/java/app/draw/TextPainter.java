/*
 * Wrapper that forwards every drawing call to one Painter. Characters become one-character
 * strings, plain text is drawn with UpdateRequest.DEFAULT, and rectangles given by corners become
 * an origin plus a size.
 */
package app.draw;


public class TextPainter {
	private Painter painter;

    public TextPainter(Painter painter) {
        this.painter = painter;
	}

    public void drawChar(char chr, double scaledX, double scaledY, double scaledW, String direction, double scaleRatio) {
        // Goes through drawText and then drawTextStyled, so it ends in the same Painter call as
        // those methods.
        drawText(new Character(chr).toString(), scaledX, scaledY, scaledW, direction, scaleRatio);
	}

    public void drawText(String text, double scaledX, double scaledY, double scaledW, String direction, double scaleRatio) {
        drawTextStyled(text, scaledX, scaledY, scaledW, direction, scaleRatio, UpdateRequest.DEFAULT);
	}

    /**
     * Width and height are end minus start. For example, corners (10, 20) and (50, 80) give width
     * 40 and height 60; reversed corners give negative sizes.
     */
    public void drawRectCorners(double startX, double startY, double endX, double endY) {
        drawRect(startX, startY, endX - startX, endY - startY);
	}

    public void drawRect(double scaledX, double scaledY, double scaledW, double scaledH) {
        getPainter().drawRect(scaledX, scaledY, scaledW, scaledH);
	}

    public void drawTextStyled(String text, double scaledX, double scaledY, double scaledW, String direction, double scaleRatio, UpdateRequest characterHolder) {
        getPainter().drawText(text, scaledX, scaledY, scaledW, direction, scaleRatio, characterHolder);
	}

    public void setStyle(DrawContext info) {
        getPainter().setStyle(info);
    }

	public Painter getPainter() {
		return painter;
	}
}
