/*
 * Implements the layout Model interface over ScreenBase with fixed values for every query. The
 * only results that vary are getWidth, which echoes its argument, getRawValue, which boxes the
 * index, and a few caption strings built from the index. getEntryCount reports thirteen entries
 * while getRowCount, getColumnCount, getFooterItemCount and getLimitCount report zero, and every
 * other object getter returns null, a Border or Color2 constant, or a newly built Color2.
 */
package app.form2;

import app.layout.Model;
import app.menu.model.DataStore;
import app.menu.model.ItemKey;
import app.menu.model.PreparedSynevelWithFlags;
import app.model2.Border;
import app.model2.Color2;
import app.text.TextWidthMeasurer;

public class MenuSettings extends ScreenBase implements Model {

    public MenuSettings()
    {
    }

    public int getEntryCount()
    {
        return 13;
    }

    public String getSummary()
    {
        return null;
    }

    public int getWidth(int width) {
        // Returns the width unchanged, so 320 gives 320 and a negative width passes through too.
        return width;
    }

    public String getNameAt(int index)
    {
        return null;
    }

    public Color2 getCellTextStyle()
    {
        // Builds a new Color2 on every call; getFocusStyle passes the same three arguments, so the
        // two results are built alike but are distinct objects.
        return new Color2((byte)0, (byte)1, 0x333333);
    }

    public Object getRawValue(int index)
    {
        // Widens the index to a long and boxes it in a new Long per call, so index 7 gives a Long
        // of 7; getValueAt, by contrast, returns null.
        return new Long(index);
    }

    public Color2 getFooterColor()
    {
        return null;
    }

    public int getSlot()
    {
        return 20;
    }

    public Object getProperty(int index)
    {
        return null;
    }

    public String getCaption(int index)
    {
        // Index 2 gives "text2"; getTitleAt and getSubtitle use the same concatenation with other
        // prefixes.
        return "text" + index;
    }

    public boolean isReadOnly() {
        return true;
    }

    public String getTitleAt(int index)
    {
        return "subtext" + index;
    }

    public PreparedSynevelWithFlags getRenderer(int index)
    {
        return null;
    }

    public boolean isPinned()
    {
        return false;
    }

    public boolean isQuickLaunchReady()
    {
        return false;
    }

    public boolean isDirty()
    {
        return false;
    }

    public Border getTopBorder(int index)
    {
        return Border.NONE;
    }

    public Object getDetailAt(int index)
    {
        return null;
    }

    public ItemKey getAdapter(int index)
    {
        return null;
    }

    public Object getOwner()
    {
        return null;
    }

    public Object getAttribute(int index)
    {
        return null;
    }

    public String getAlias(int index)
    {
        return null;
    }

    public String getSubtitle(int index)
    {
        // No separator precedes the index, so 5 gives "menu item text5".
        return "menu item text" + index;
    }

    public int getColumnCount()
    {
        return 0;
    }

    public Color2 getHeaderColor()
    {
        return new Color2((byte)0, (byte)1, 0);
    }

    public Object getValueAt(int index)
    {
        return null;
    }

    public int getFooterItemCount()
    {
        return 0;
    }

    public Object getResolvedValue()
    {
        return null;
    }

    public boolean isVisible()
    {
        return false;
    }

    public Border getLeftBorder()
    {
        return Border.NONE;
    }

    public Border getRightBorder()
    {
        return Border.NONE;
    }

    public String getPrefix(int index)
    {
        return null;
    }

    public Color2 getColorScheme()
    {
        return new Color2((byte)0, (byte)0, 0);
    }

    public Color2 getTextColor()
    {
        return Color2.OPAQUE_DEFAULT;
    }

    public String getHint(int index)
    {
        return null;
    }

    public String getText() {
        return null;
    }

    public String getSuffix(int index)
    {
        return null;
    }

    public int getRowCount()
    {
        return 0;
    }

    public Object getSelection()
    {
        return null;
    }

    public boolean isLoaded()
    {
        return false;
    }

    public String getNote(int index)
    {
        return null;
    }

    public Color2 getBorderColor()
    {
        // Like getHighlight, getColorScheme, getHeaderColor and getBorderStyle, this creates a
        // fresh Color2 each time rather than reusing a constant.
        return new Color2((byte)0, (byte)0, 8750469);
    }

    public Object getPreview(int index)
    {
        return null;
    }

    public String getPlaceholder(int index)
    {
        return null;
    }

    public Color2 getHighlight()
    {
        return new Color2((byte)0, (byte)0, 14630148);
    }

    public boolean isHiddenAt(int index)
    {
        return false;
    }

    public Color2 getFocusStyle()
    {
        return new Color2((byte)0, (byte)1, 0x333333);
    }

    public Border getBottomBorder(int index)
    {
        return Border.NONE;
    }

    public boolean isActive()
    {
        return false;
    }

    public String getTooltip(int index)
    {
        return null;
    }

    public Color2 getBorderStyle()
    {
        return new Color2((byte)1, (byte)2, 13948116);
    }

    public int getLimitCount()
    {
        return 0;
    }

    public String getLabelAt(int index)
    {
        return null;
    }

    public int[] computeOffsets(int index, int width, TextWidthMeasurer measurer)
    {
        // Returns null, not an empty array, whatever index, width and measurer are passed.
        return null;
    }

    public DataStore getIcon(int index)
    {
        return null;
    }

    public Object getHeaderValueAt(int index) {
        return null;
    }

    public boolean isOptional(int index) {
        return false;
    }

    public Object getEntry(int index, boolean flag) {
        // Ignores both the index and the flag.
        return null;
    }
}
