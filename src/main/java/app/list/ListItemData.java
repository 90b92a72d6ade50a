/*
 * Holds one list entry's values that the list views read: id and tag for click reporting; label,
 * title, subtitle and count text; the icon bitmap; and the key. Every field is final except
 * selected, which only the eleven-argument constructor sets and which otherwise stays false.
 */
package app.list;

import android.graphics.Bitmap;

import app.model2.Color2;

public class ListItemData {
	
	private final byte type;
    private final int id;
	private final String subtitle, title, label, count;
	private final Object tag;
	private final Bitmap icon;
	private final Color2 listener;
	private final String key;
	private boolean selected = false;

	public ListItemData (int id, String title, String subtitle, String label, String count,
			Object tag,	Bitmap icon, Color2 listener, byte type, boolean selected, String key) {
        // Delegates to the ten-argument constructor and then sets selected; IconTextListView reads
        // it to give the row focus.
        this(id, title, subtitle, label, count, tag, icon, listener, type, key) ;
		this.selected = selected;
	}

	public ListItemData (int id, String title, String subtitle, String label, String count,
            Object tag,     Bitmap icon, Color2 listener, byte type, String key) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.label = label;
        this.count = count;
        this.tag = tag;
        this.icon = icon;
        this.listener = listener;
        this.type = type;
        this.key = key;
    }

    public byte getType() {
		return type;
	}
    
	public String getSubtitle() {
		return subtitle;
	}
    
	public String getTitle() {
		return title;
	}
    
	public String getLabel() {
		return label;
	}
	
	public String getCount() {
		return count;
	}
	
	public Bitmap getIcon() {
		return icon;
	}
	
	public int getId() {
		return id;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public Color2 getListener() {
		return listener;
	}

	public String getKey() {
		return key;
	}

	public boolean isSelected() {
		return selected;
	}
}
