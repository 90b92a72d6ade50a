/*
 * Callback that receives a clicked row's or cell's view id and tag.
 */
package app.list;

public interface ItemClickListener {
	void onListItemClick(int id, Object tag);
}
