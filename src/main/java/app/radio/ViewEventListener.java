package app.radio;

import android.view.View;

/**
 * Listener Interface for eventsending views.
 */
public interface ViewEventListener {

    /**
     * Implementations get separate callbacks for views being added, removed and selected.
     */
    void onViewAdded(View view);

    void onViewRemoved(View view);

    void onViewSelected(View view);

}
