package app.layout;

import app.model2.Border;

import app.model2.Color2;
import app.model4.ItemDataSource;
import app.model4.ItemLabels;
import app.model4.ProgressDataSource;
import app.model4.UpdateRequest;
import options.Option;
import event.EventInfo;

/**
 * Adds a status, per-index handlers, a fixed flag and a count to labels, update requests,
 * EventInfo and Lookup. The option screen binds its rows (ItemDataSource) and its separator rows
 * (ProgressDataSource) from it.
 */
public interface Row extends ItemLabels,
		UpdateRequest,
		EventInfo,
		Lookup,
		ItemDataSource,
		ProgressDataSource {

	public Color2 getStatus();

	public Option getHandler(int index);

	public boolean isFixed();

	public int getCount();
    Border getBorderAt(int index);
    byte getCellType(int index);
    Border getPaddingAt(int index);
    Color2 getTheme();
}
