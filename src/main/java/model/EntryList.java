package model;

import app.codes.ByteCodeRules;
import formatter.FieldFormatter;
import app.index.Sorter;
import app.index.ValueComparator;
import app.synevel.AnswerItem;
import app.synevel.AnswerRecord;
import app.reply.PreparedReply;
import app.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answer rows kept sorted by column index, with types holding each row's column priority at the
 * same position. The row whose column index equals kind is kept apart as primary and never enters
 * entries, keys or flaggedCount. Nothing removes rows.
 */
public class EntryList {
	
	/** Entries displayed in the table. */
	private AnswerRecord[] entries;
	
	/** Primary answer row. */
	private AnswerRecord primary;
	
	/** Attribute types per column index. */
	private byte[] types;
	
	/** Index of the selected entry, or -1. */
	private int selectedIndex;
	
	/** Keys of the stored entries. */
	private Hashtable keys;
	
	/** Number of flagged columns. */
	private int flaggedCount;
	
	/** Primary column identifier. */
	private final byte kind;
	
	/**
	 * Creates the entry table structure for the given column.
	 *
	 * @param pKind the primary column type
	 */
	public EntryList(byte pKind) {
		// Starts empty with no selection. Both arrays are replaced on each add, never grown in
		// place.
		this.entries = new AnswerRecord[0];
		this.types = new byte[0];
		this.keys = new Hashtable();
		this.flaggedCount = 0;
		this.selectedIndex = -1;
		this.kind = pKind;
	}
	
	/** Determine whether the attribute is accessible. */
	public boolean isAccessibleAt(int index) {
		// Base type 12 is never accessible, whatever the row's own flag says.
		switch( this.getBaseTypeAt(index) ) {
		case 12:
			return false;
		default:
			return this.entries[index].isColSearchable();
		}
	}
	
	/** Determine whether the flag is packed. */
	public boolean isPackedAt(int index) {
		// Compares the raw type, so a type 6 with the high bit set does not count here.
		if( this.entries[index].getAttributeType() == 6 ) {
			return this.entries[index].isSortItemsByClientKey();
		}
		return false;
	}
	
	/** Determine whether the attribute is available. */
	public boolean isAvailableAt(int index) {
		switch( this.getBaseTypeAt(index) ) {
		case 12:
			return false;
		default:
			return this.entries[index].isColSortable();
		}
	}
	
	/** Clear the current selection. */
	public void clearSelection() {
		this.selectedIndex = -1;
	}

	/** Update the stored byte value. */
	public boolean setByteAt(int index, byte value) {
		// Returns false rather than throwing for an index at or past the end. add rebuilds types,
		// so a value written here lasts only until the next add.
		if( index + 1 > this.types.length ) {
			return false;
		}
		this.types[index] = value;
		return true;
	}

	/** Select the entry with the given key. */
	public int selectByName(String clientKey) {
		// - Cycle through the items
		int pos = entries.length;
		// With no match, the previous selection is kept and returned.
		for( int i=0; i<pos; i++ ) {
			
			// - Determine whether item is selected
			AnswerRecord item = entries[i];
			String akey = PreparedReply.makeKey(item.getAnswerId(), item.getClientKey());
			if( StringUtil.equalsNullSafe(clientKey, akey) ) {
				this.selectedIndex = i;
				break;
			}
		}
		return this.selectedIndex;
	}
	
	/** Select first flagged and accessible item. */
	public int selectFirstFlagged() {
		// - Cycle through the items
		int pos = entries.length;
		// Picks the first match in column order. If none matches, the previous selection is kept.
		for( int i=0; i<pos; i++ ) {
			
			// - Determine if the item is selected
			if( this.isFlaggedAt(i) && this.isAccessibleAt(i) ) {
				this.selectedIndex = i;
				break;
			}
		}
		return this.selectedIndex;
	}
	
	/** Add a new answer row to the table. */
	public void add(AnswerRecord record) {
		// - Ensure valid record
		if( record.getAttributeType() == 32 ) {
			return;
		}
		
		// - Determine if this is the primary row
		if( this.kind == record.getColIndex() ) {
			this.primary = record;
			return;
		}
		
		// - Update the rows
		int pos = entries.length+1;
		AnswerRecord[] tarr = new AnswerRecord[pos];
		// The new types array starts zero-filled and is refilled after the sort below.
		this.types = new byte[pos];
		for( int i=0; i<entries.length; i++ ) {
			tarr[i] = entries[i];
		}
		this.entries = tarr;
		
		// - Store packed value (if present)
		AnswerRecord row = record;
		// Type 6 rows are stored as a new record whose items have blank names removed and are
		// sorted.
		if( FieldFormatter.getTypeCode(record) == 6 ) {
			AnswerItem[] recArr = FieldFormatter.withoutBlankNames(record.getItems());
			Sorter.sortArray(recArr);
			
			// - Update the row
			row = new AnswerRecord(record, recArr);
		}	
		
		// - Persist row identifier
		String aclass = PreparedReply.makeKey(row.getAnswerId(), row.getClientKey());
		// The new row goes in the last slot, and the sort then moves it to its column position.
		this.entries[this.entries.length-1] = row;
		// Only membership is used. Adding the same key twice stores two rows but one key.
		this.keys.put(aclass, aclass);
		
		// - Add flagged if applicable
		if( record.getColWidth() != 0 ) {
			this.flaggedCount += 1;
		}

		// - Sort by column order
		Sorter.sortArrayWith(this.entries, new ValueComparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				AnswerRecord item1 = (AnswerRecord)obj1;
				AnswerRecord item2 = (AnswerRecord)obj2;
				// Both values are bytes, so the difference stays within -255 to 255 and cannot
				// overflow.
				return item1.getColIndex() - item2.getColIndex();
			}
		});
		
		// - Cache the column types in sorted order
		for( int i=0; i<this.entries.length; i++ ) {
			this.types[i] = this.entries[i].getColPriority();
		}
	}
	
	/** Update the answer row in the table for the given client key. */
	public boolean updateTable(String clientKey, Hashtable props, Hashtable token, Hashtable keyword) {
		// - Ensure being tracked
		if( !this.keys.containsKey(clientKey) ) {
			return false;
		}
		
		// - Cycle through the rows
		int pos = entries.length;
		for( int i=0; i<pos; i++ ) {
			// - Ensure match by client key
			AnswerRecord item = entries[i];
			if( !StringUtil.equalsNullSafe(clientKey, 
					PreparedReply.makeKey(item.getAnswerId(), item.getClientKey())) ) {
				continue;
			}

			// - Verify table
			if( FieldFormatter.getTypeCode(item) != 6 ) {
				throw new IllegalArgumentException();
			}
			
			// - Set the properties
			Vector spts = new Vector();
			// props values must be Strings and keyword values Booleans. When token or keyword is
			// null or lacks the key, the item gets null or false.
			Enumeration ekeys = props.keys();
			while( ekeys.hasMoreElements() ) {
				String ckey = (String)ekeys.nextElement();
				String cval = (String)props.get(ckey);
				boolean parentNav = item.isSortItemsByClientKey();
				String comm = (token != null && token.containsKey(ckey))?(String)token.get(ckey):null;
				boolean access = (keyword != null && keyword.containsKey(ckey))?((Boolean)keyword.get(ckey)).booleanValue():false;
				
				// - Update the value
				AnswerItem spt = new AnswerItem(ckey, cval, parentNav, comm, access);
				spts.add(spt);
			}
			
			// - Update the row
			AnswerItem[] packArr = FieldFormatter.withoutBlankNames(FieldFormatter.mergeByKey(item.getItems(),
					AnswerItem.fromVector(spts)));
			Sorter.sortArray(packArr);
			this.entries[i] = new AnswerRecord(item, packArr);
			return true;
		}
		return false;
	}

	/** Get cached type of column. */
	public byte getTypeAt(int index) {
		return types[index];
	}

	/** Get order of column. */
	public byte getOrderAt(int index) {
		return this.entries[index].getColIndex();
	}
	
	/** Get flagging of column. */
	public byte getFlagAt(int index) {
		return this.entries[index].getColWidth();
	}

	/** Gets size. */
	public int size() {
		return this.entries.length;
	}
	
	/** Return the selected index, or -1. */
	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	/** Get list of children at index. */
	public AnswerItem[] getChildrenAt(int index) {
		return this.entries[index].getItems();
	}
	
	/** Get the column size type at the given index. */
	public Byte getTagAt(int index) {
		return this.entries[index].getColumnSizeType();
	}
	
	/** Get base type; the high bit is stripped when set. */
	public byte getBaseTypeAt(int index) {
		byte type = this.entries[index].getAttributeType();
		// The byte is sign-extended, so the mask is zero only for 0 to 127. For example, 0x86
		// (-122) yields base 6.
		boolean basic = (type&0xFF80) == 0x0000;
		return (basic)?type:(byte)(type&0x7F);
	}

	/** Gets the label colour at the given index. */
	public Integer getIntegerAt(int index) {
		return this.entries[index].getLabelColor();
	}
	
	/** Get label font size (if applicable). */
	public Byte getSizeAt(int index) {
		return this.entries[index].getLabelFontSize();
	}
	
	/** Gets label font style at the given index. */
	public Byte getAlignAt(int index) {
		return this.entries[index].getLabelFontStyle();
	}
	
	/** Get label alignment (if applicable). */
	public Byte getPaddingAt(int index) {
		return this.entries[index].getLabelAlignment();
	}

	/** Get answer text at index. */
	public String getStringAt(int index) {
		return this.entries[index].getAnswerText();
	}
	
	/** Gets attributes hidden at the given index. */
	public boolean isHiddenAt(int index) {
		return this.entries[index].isColSortDesc();
	}
	
	/** Get sub label alignment (if applicable). */
	public Byte getFirstByteAt(int index) {
		return this.entries[index].getSubLabelAlignment();
	}

	/** Get sub text of column at index. */
	public String getNameAt(int index) {
		return this.entries[index].getSubText();
	}
	
	/** Gets the sub label colour at the given index. */
	public Integer getCountAt(int index) {
		return this.entries[index].getSubLabelColor();
	}

	/** Get sub label font size (if applicable). */
	public Byte getHighByteAt(int index) {
		return this.entries[index].getSubLabelFontSize();
	}
	
	/** Get sub label font style (if applicable). */
	public Byte getLowByteAt(int index) {
		return this.entries[index].getSubLabelFontStyle();
	}
	
	/** Get value alignment (if applicable). */
	public Byte getSecondByteAt(int index) {
		return this.entries[index].getValueAlignment();
	}
	
	/** Gets the array of raw column orders. */
	public byte[] getOrders() {
		// Copy in current sorted order, so the values ascend.
		byte[] corders = new byte[entries.length];
		for( int i=0; i<corders.length; i++ ) {
			corders[i] = this.entries[i].getColIndex();
		}
		return corders;
	}

	/** Determines if item is selected. */
	public boolean isSelected(int index) {
		return this.selectedIndex == index;
	}
	
	/** Gets flagged at the given index. */
	public boolean isFlaggedAt(int index) {
		return this.entries[index].getColWidth() != 0;
	}
	
	/** Determines if attribute (at the given index) is supported; types with the high bit set never are. */
	public boolean isSupportedAt(int index) {
		// - Get the type
		byte type = this.entries[index].getAttributeType();						
		// High-bit types are rejected before the return-code check.
		boolean basic = (type&0xFF80) == 0x0000;
		return basic && ByteCodeRules.isReturnCode(type);
	}
}
