package app.list;

/**
 * Receives clicks with the row's view id and tag.
 */
public interface ItemClickListener {
	void onItemClick2(int id, Object tag);
}
