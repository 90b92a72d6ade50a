/*
 * Shows an ActionItem's title and text as a confirmation dialog; on OK with a listener present,
 * the item is reported, and any click closes the dialog.
 */
package app.dialog2;

import android.view.View;

import accessibility.AccessibilityHelper;
import app.model2.Theme;
import options.ActionItem;

public class ItemPickDialog extends BaseDialog {

    private final ActionItem item;

    public ItemPickDialog(final ActionItem item, ItemSelectListener listener, Theme theme) {
        super(listener, theme);
        this.item = item;

        setupHeader(null, item.getTitle(), true, theme);
        setupText(item.getText(), theme);

        String note = item.getDescription();
        // The description reaches the footer only when accessibility is on.
        setupFooter(AccessibilityHelper.isAccessibilityEnabled() ? note : null, item.getLabel(), theme);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.equals(okButton) && this.listener != null) {
                this.listener.onItemSelected(this.item);
            }
        }
        this.dismiss();
    }
}
