/*
 * Splits a form item array into visible and hidden arrays, both fixed once built and never null.
 * An item goes visible when it has an icon, a visible slot is free and it is not selected. A
 * selected item with an icon and a free slot goes into neither list. Every other item goes hidden.
 */
package app.form4;

import app.form3.FormAttributes;
import app.manager.ManagerFactory;

import java.util.Vector;

public class ItemPartition {

    private final FormItem[] visibleItems;

    private final FormItem[] hiddenItems;

    public ItemPartition(FormItem[] items, byte maxItems, int viewportSize, byte provider, boolean forceResize, ManagerFactory accessor) {

        Vector vVisible;

        Vector vHidden;

        vVisible = new Vector();

        vHidden = new Vector();

        // Providers below 2 cap the slot count at 1, or at 0 when maxItems is 2 with several
        // items. Example: provider 1, maxItems 2, three items and size 4 give 0, so all three go
        // hidden.
        if (provider < 2) {

            if (maxItems == 2 && items != null && items.length > 1 && viewportSize > 0) {

                viewportSize = 0;
            }
            else if (viewportSize > 1) {

                viewportSize = 1;
            }
        }

        if (items != null) {

            for (int i = 0; i < items.length; i++) {

                FormItem item = items[i];

                // items with an icon fill the visible slots; selected ones are left out of both lists
                if (item.getIcon() != null && vVisible.size() < viewportSize) {

                    if (!item.isSelected()) {

                        // With forceResize the item's icon is replaced by the invokeAccessor
                        // result before it turns visible, changing the FormItem the caller passed
                        // in.
                        if (forceResize) {

                            Object icon = item.getIcon();

                            if (icon != null) {

                                item.setIcon(FormAttributes.invokeAccessor(accessor, icon, accessor.getPlatform().getProfile().getSource()));
                            }
                        }

                        vVisible.add(item);
                    }
                }
                else {

                    vHidden.add(item);
                }
            }
        }

        this.visibleItems = FormItem.toItemArray(vVisible);

        this.hiddenItems = FormItem.toItemArray(vHidden);
    }

    public FormItem[] getVisibleItems() {

        return this.visibleItems;
    }

    public FormItem[] getHiddenItems() {

        return this.hiddenItems;
    }

    public boolean hasHiddenItems() {

        return this.hiddenItems.length > 0;
    }

}
