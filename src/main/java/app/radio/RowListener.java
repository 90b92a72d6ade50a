package app.radio;

import app.form4.FormItem;

/**
 * Listener for row specific actions.
 */
public interface RowListener {

    /**
     * This method is called when the user performs some action on the corresponding row
     * @param row FormItem on which the action was performed
     */
    void onRowChanged(FormItem row);

}
