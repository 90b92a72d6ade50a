package app.events;

/**
 * Callback that receives a text value and supplies an array of items.
 */
public interface TextListener {
	void onText(String text);
	String[] getItems();
}
