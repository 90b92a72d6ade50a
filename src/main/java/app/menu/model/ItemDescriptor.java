/*
 * Describes an extended record for display: its id, a label, and sub-keys joined with hyphens, all
 * decoded with the given cipher. Without a cipher, the joined name and the label are both
 * "ENCRYPTED" and there are no parts. The flagged state starts from the record's deleted flag, and
 * the three-argument constructor or setFlagged can override it.
 */
package app.menu.model;

import app.crypto.Cipher;
import app.synevel.ExtendedRecord;

public class ItemDescriptor
{
	private final int id;
	private final byte kind;
	private final String label;
	private final String joinedName;
	private final String[] parts;
	private boolean flagged;
	
	public String getJoinedName() {
		return this.joinedName;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setFlagged(final boolean flagged) {
		this.flagged = flagged;
	}
	
	public boolean isFlagged() {
		return this.flagged;
	}
	
	public ItemDescriptor(final ExtendedRecord extendedRecord, final boolean flagged, final Cipher cipher) {
		this(extendedRecord, cipher);
		this.flagged = flagged;
	}
	
	public ItemDescriptor(final ExtendedRecord extendedRecord, final Cipher cipher) {
		super();
		this.id = extendedRecord.getMuid();
		this.kind = extendedRecord.getVersion();
		if (cipher != null) {
			this.parts = extendedRecord.decodeSubKeys(cipher);
			this.label = extendedRecord.decodeLabel(cipher);
			final StringBuffer sb = new StringBuffer();
			int i = 0;
			// The hyphen goes only between elements, so {"a","b","c"} gives "a-b-c" and an empty
			// array gives "".
			while (i < this.parts.length) {
				sb.append(this.parts[i]);
				if (++i != this.parts.length) {
					sb.append("-");
				}
			}
			this.joinedName = sb.toString();
		}
		else {
			this.parts = new String[0];
			this.joinedName = "ENCRYPTED";
			this.label = "ENCRYPTED";
		}
		this.flagged = extendedRecord.getDeleted();
	}
}
