package app.layout;

import app.model2.Border;

import app.model2.Color2;
import app.model4.ItemLabels;
import app.model4.UpdateRequest;
import options.Option;
import event.EventInfo;

/**
 * Adds a status, per-index handlers, a fixed flag and a count to labels, update requests,
 * EventInfo and Lookup.
 */
public interface Row extends ItemLabels,
		UpdateRequest,
		EventInfo,
		Lookup {

	public Color2 getStatus();

	public Option getHandler(int index);

	public boolean isFixed();

	public int getCount();
    Border getBorderAt(int index);
    Object getCellType(int index);
    Border getPaddingAt(int index);
    Object getTheme();
}
