/*
 * Presents a list-like view as an EventInfo and Lookup. It answers per-index queries for captions,
 * values, icons, renderers, widths, adapters and tooltips, and whole-model queries for colours,
 * several separate counts and state flags. It also computes offsets with a text measurer.
 */
package app.layout;

import app.menu.model.DataStore;
import app.menu.model.ItemKey;
import app.menu.model.PreparedSynevelWithFlags;
import app.model2.Color2;
import app.text.TextWidthMeasurer;
import event.EventInfo;

/**
 * Because it extends Lookup, an implementation must also supply the header borders and the
 * per-index margin and padding.
 */
public interface Model extends EventInfo, Lookup {

	public int getSlot();

	public String getSubtitle(int index);

	public String getCaption(int index);

	public Object getHeaderValueAt(int index);

	public DataStore getIcon(int index);

	public Object getValueAt(int index);

	public String getPlaceholder(int index);

	public String getAlias(int index);

	public boolean isEditing();

	public Object getAttribute(int index);

	public Color2 getHighlight();

	public Object resolve(int index, boolean force);

	public String getNote(int index);

	public String getTitleAt(int index);

	public String getNameAt(int index);

	public Object getProperty(int index);

	public String getPrefix(int index);

	public String getHint(int index);

	public String getLabelAt(int index);

	public String getText();

	/**
	 * The limit, row, column, entry and footer item counts are separate queries, and none is
	 * defined in terms of another here.
	 */
	public int getLimitCount();

	public int getRowCount();

	public Object getOwner();

	public Object getRoot();

	public String getSuffix(int index);

	public Object getRawValue(int index);

	public Color2 getColorScheme();

	public Color2 getTextColor();

	public Object getPreview(int index);

	public boolean isDirty();

	public Color2 getHeaderColor();

	public Color2 getFooterColor();

	public boolean isHiddenAt(int index);

	public int getColumnCount();

	public Color2 getBorderStyle();

	public Object getDetailAt(int index);

	public Object getSelection();

	public String getSummary();

	public Color2 getFocusStyle();

	public boolean isReadOnly();

	public int getEntryCount();

	public int getFooterItemCount();

	public boolean isLoaded();

	public boolean isActive();

	public boolean isPinned();

	public int getWidth(int index);

	public PreparedSynevelWithFlags getRenderer(int index);

	public Color2 getBorderColor();

	public Color2 getCellTextStyle();

	public ItemKey getAdapter(int index);

	public boolean isOptional(int index);

	public String getTooltip(int index);

	public boolean isQuickLaunchReady();

	/**
	 * Returns an int array of offsets for t and i, using the TextWidthMeasurer passed in to
	 * measure text.
	 */
	public int[] computeOffsets(int t, int i, TextWidthMeasurer measurer);
}
