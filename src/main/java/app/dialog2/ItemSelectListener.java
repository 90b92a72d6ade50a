/*
 * Callback that receives the option a dialog confirmed.
 */
package app.dialog2;

import options.Option;

public interface ItemSelectListener {

	void onItemSelected(Option item);
}
