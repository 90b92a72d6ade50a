/*
 * Immutable record for one main-menu entry, holding the id reported on selection, the normal and
 * selected icons and an accessibility description, all fixed at construction.
 */
package app.table;

import android.graphics.Bitmap;

public class MainMenuItem {
    private final int id;
    private final String label;
    private final Bitmap icon;
    private final Bitmap selectedIcon;
    private final String description;

    public MainMenuItem(int id, String label, Bitmap icon, Bitmap selectedIcon, String description) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.description = description;
    }

    /**
     * MainMenuToolBar stores this id as the button tag and passes it to the listener on click.
     */
    public int getId() {
        return id;
    }

    public Bitmap getSelectedIcon() {
        return selectedIcon;
    }
    public Bitmap getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }
}
