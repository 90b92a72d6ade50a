package app.events;

/**
 * Applies a font by name and supplies the names of the fonts available.
 */
public interface TextListener {
	void applyFont(String fontName);
	String[] getFontNames();
}
