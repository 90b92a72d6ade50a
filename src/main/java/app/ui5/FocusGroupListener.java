package app.ui5;

import app.form4.FormViewOptions;

/**
 * Notified with an item's options once that item's views are ready.
 */
public interface FocusGroupListener {
	void onItemsReady(FormViewOptions item);
}
