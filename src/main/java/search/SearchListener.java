/*
 * Callback that delivers a search query together with its source view.
 */
package search;

import android.view.View;

public interface SearchListener {

    void onSearchQuery(View view, String query);
}
