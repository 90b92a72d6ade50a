package app.layout;

import app.model2.Border;
import app.model2.Color2;

import app.model4.ItemCounter;
import app.model4.ItemDataSource;
import app.model4.ItemLabels;
import app.model4.ProgressDataSource;
import app.model4.UpdateRequest;
import event.EventInfo;

/**
 * Combines the item interfaces with EventInfo and Lookup, and adds per-index set and hidden checks
 * and a length.
 */
public interface Session extends ItemDataSource,
		ItemCounter,
		ItemLabels,
		UpdateRequest,
		EventInfo,
		Lookup,
		ProgressDataSource {

	public boolean isSetAt(int index);

	public boolean isHiddenAt(int index);

	public int getLength();
    String getItemLabel(int index);
    Color2 getItemLabelStyle(int index);
    Border getItemPadding(int index);
    byte getItemStyle(int index);
    String getItemText(int index);
    Color2 getItemTextStyle(int index);
    byte getItemType(int index);

    // A menu state's rows as list rows (ItemDataSource) and as the info screen's button rows
    // (ProgressDataSource), read from the item getters above.

    default String getText(int index) {
        return getItemLabel(index);
    }

    default Color2 getStyle(int index) {
        return getItemLabelStyle(index);
    }

    default byte getAlign(int index) {
        return getItemStyle(index);
    }

    /* A kind-9 entry is a ButtonView row of the info screen: its text with the label colour, marked by its item style. */
    default byte getMarkerType(int index) {
        return getItemStyle(index);
    }

    default byte getIconAlign(int index) {
        return 0;
    }

    default byte getItemAlign(int index) {
        return 0;
    }

    default int getBackgroundColor(int index) {
        return getItemLabelStyle(index).getColor();
    }

    default String getTitle(int index) {
        return getItemText(index);
    }

    default Object getIcon(int index) {
        return null;
    }

    default Color2 getTitleColor(int index) {
        return getItemLabelStyle(index);
    }
}
