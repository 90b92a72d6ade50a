package app.json;

/** Text given to JsonParser2 is not well-formed JSON. */
public class JsonParseException extends RuntimeException {
	public JsonParseException(String message) {
		super(message);
	}
}
