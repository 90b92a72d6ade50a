/*
 * Modal dialog that shows up to two toggles, one for column headers and one for search fields,
 * each preset from a TableOptions instance. The constructor sets the localized header, adds only
 * the toggles requested by its flags, and sets the footer buttons. On OK with a listener present,
 * the toggle states are written back into that same TableOptions instance before the listener is
 * notified. Every click dismisses the dialog.
 */
package app.tablefield.event;

import android.view.View;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.dialog.ModalDialog;
import app.model2.Canvas2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.text2.TextCodec;
import app.ui.fields.SelectableItemView;
import app.ui.helpers.KeyboardHelper;

public class TableOptionsDialog extends ModalDialog {

    private final TableOptions options;
    private final SelectableItemView searchFieldsToggle;
    private final SelectableItemView columnHeadersToggle;
    private final TableOptionsListener listener;
    /**
     * These flags record which toggles exist; onClick checks them because the toggle fields are
     * null otherwise.
     */
    private final boolean showSearchFields;
    private final boolean showColumnHeaders;

    public TableOptionsDialog(TableOptions options, TableOptionsListener listener, boolean showSearchFields, boolean showColumnHeaders, Theme theme) {
        super(theme);

        TextCodec localizer = ZenlaroClientProxy.getInstance().getLocalizer();
        this.options = options;
        this.listener = listener;

        //Display the header
        setupHeader(null, localizer.strip("table-options"), true, theme);

        // The soft-keyboard check is passed to each toggle as its touch mode.
        boolean touchMode = KeyboardHelper.needsSoftKeyboard(getContext());

        this.showColumnHeaders = showColumnHeaders;
        // The column-header toggle is added before the search-field toggle, so it appears above
        // it.
        if (showColumnHeaders) {
            columnHeadersToggle = new SelectableItemView(getContext(), touchMode, options.getShowColumnHeaders(), true, true, (byte) 60, (ValueSource) theme.getProvider(), (Canvas2) theme.getMetrics(), null, null, false);
            columnHeadersToggle.setLabel(localizer.strip("table-options-show-columnheaders"), theme.getBrush(), (byte) 0);
            addContentView(columnHeadersToggle);
        } else {
            columnHeadersToggle = null;
        }

        //Add custom content views
        this.showSearchFields = showSearchFields;
        if (showSearchFields) {
            searchFieldsToggle = new SelectableItemView(getContext(), touchMode, options.getShowSearchFields(), true, true, (byte) 60, (ValueSource) theme.getProvider(), (Canvas2) theme.getMetrics(), null, null, false);
            searchFieldsToggle.setLabel(localizer.strip("table-options-show-searchfields"), theme.getBrush(), (byte) 0);
            addContentView(searchFieldsToggle);
        } else {
            searchFieldsToggle = null;
        }

        //Setup command keys (cancel only with an active screen reader):
        String cancelText = localizer.strip("command-cancel");
        // A cancel button is offered only while a screen reader is enabled; otherwise null is
        // passed and only OK is shown.
        setupFooter(AccessibilityHelper.isAccessibilityEnabled() ? cancelText : null, localizer.strip("command-ok"), theme);
    }

    @Override
    public void onClick(View v) {
        // Any view other than OK, or a missing listener, leaves the options unchanged and falls
        // through to dismiss.
        if ((v != null) && (listener != null) && v.equals(okButton)) {
            //Store the properties in options
            if (showSearchFields) {
                options.setShowSearchFields(searchFieldsToggle.isSelected());
            }
            if (showColumnHeaders) {
                options.setShowColumnHeaders(columnHeadersToggle.isSelected());
            }

            //Call the listener:
            listener.onOptionsChanged(options);
        }

        //Cleanup
        dismiss();
    }
}
