/*
 * Declares the callback that receives a clicked item view, its id and its checked state.
 */
package app.list;

import android.view.View;

public interface SelectionItemChangedListener {
    public void onItemSelected(View view, int viewId, boolean checked);
}
