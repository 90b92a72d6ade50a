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
}
