package ui.search;

import android.view.View;

/**
 * Told when a column filter field of a table gains or loses focus.
 */
public interface SearchFocusListener {
    void onFocusChanged(View view, boolean hasFocus);
}
