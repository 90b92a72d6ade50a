package app.radio;

import android.view.View;

/**
 * Interface for callbacks when items are selected
 */
public interface SelectionListener {
    /**
     * info is whatever the caller attaches to the selection, such as a value.
     */
    void onItemSelected(View view, Object info);

}
