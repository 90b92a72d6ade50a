package app.parse;

/**
 * A delimiter found in a text: which delimiter (type), the text before it since the previous one
 * (text), and where it starts (index, -1 when none was found).
 */
public class Token {
	public final String type;
	public final String text;
	public final int index;

	public Token(String type, String text, int index) {
		this.type = type;
		this.text = text;
		this.index = index;
	}
}
