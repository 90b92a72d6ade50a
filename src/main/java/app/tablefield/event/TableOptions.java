/*
 * Mutable pair of flags for showing a table's search fields and column headers; TableOptionsDialog
 * presets its toggles from them and writes the user's choices back on OK.
 */
package app.tablefield.event;

public class TableOptions {

    private boolean showSearchFields;
    private boolean showColumnHeaders;

    public TableOptions(boolean showSearchFields, boolean showColumnHeaders) {
        this.showSearchFields = showSearchFields;
        this.showColumnHeaders = showColumnHeaders;
    }

    public boolean getShowColumnHeaders() {
        return showColumnHeaders;
    }

    public boolean getShowSearchFields() {
        return showSearchFields;
    }

    public void setShowColumnHeaders(boolean showColumnHeaders) {
        this.showColumnHeaders = showColumnHeaders;
    }

    public void setShowSearchFields(boolean showSearchFields) {
        this.showSearchFields = showSearchFields;
    }
}
