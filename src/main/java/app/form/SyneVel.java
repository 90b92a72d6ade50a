/*
 * Holds a raw data blob and parses it on demand: load passes data through the given codec and
 * reads a long fixed sequence of fields, parallel block arrays, id lists, an optional extras group
 * and labels into the fields the getters expose. Until load has run, the parsed getters return
 * null or zero, and encode needs keyBlocks to be filled. copyFrom and the copy constructor share a
 * handful of fields, including data, with another instance, so a copy can be loaded on its own.
 */
package app.form;

import app.error.ProtocolException;
import app.logging.Serializer;
import app.store.Codec;
import hmac.DefaultHmac;
import hmac.Mac;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class SyneVel implements Codec {
	protected byte[] keyBytes;
	protected byte[] bodyBytes;

	protected byte[] sizeBytes;
	protected boolean hasRange;
	protected byte rangeCode;
	public boolean hasRange() {
		return this.hasRange;
	}

	public int getMatchCount() {
		return matchCount;
	}

	public byte[] getSizeBytes() {
		return sizeBytes;
	}

	public int getModuleUid() {
		return moduleUid;
	}

	protected int moduleUid;

	protected boolean rangeFlag;

	protected int matchCount;

	protected String[] labels;

	protected byte[][] labelData;

	public SyneVel() {

	}

	public byte[][] getLabelData() {
		return this.labelData;
	}

	public byte getExtraKind() {
		return this.extraKind;
	}

	public byte[] getInfoBytes() {
		return infoBytes;
	}

	protected byte[] payload;
	protected byte[][] labelExtras;

	public byte[] getPayload() {
		return payload;
	}

	protected byte flag;

	public byte getFlag() {
		return this.flag;
	}

	protected byte[] extraBytes;
	protected byte groupMode;
	public byte[] getExtraBytes() {
		return extraBytes;
	}

	public byte getGroupMode() {
		return groupMode;
	}

	protected byte[] auxData;
	protected boolean loaded;

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Copies only seven fields, sharing array references rather than cloning them; in a copy made
	 * by the constructor sizeBytes is still null, so its own load parses the shared data again.
	 */
	public void copyFrom(SyneVel m) {
		this.moduleUid = m.moduleUid;
		this.matchCount = m.matchCount;
		this.payload = m.payload;
		this.loaded = m.loaded;
		this.auxData = m.auxData;
		this.data = m.data;
		this.flag = m.flag;
	}

	protected byte[] data;

	public short getFormatVersion() {
		return this.formatVersion;
	}

	public byte getExtraSize() { return this.extraSize; }

	public SyneVel(SyneVel m) {
		copyFrom(m);
	}

	protected String caption;
	protected byte[] iconBytes;
	protected byte[] infoBytes;
	protected byte[] listBytes;

	public byte[] getIconBytes() {
		return iconBytes;
	}

	public String getCaption() {
		return caption;
	}

	public long[] getHashes() {
		return this.extraIds;
	}

	public byte[] getSelector() {
		return this.selector;
	}

	public String[] getNames() {
		return this.names;
	}

	public long[] getIds() {
		return this.ids;
	}

	public byte[] getChecksum() {
		return this.checksum;
	}

	protected short formatVersion;
	protected boolean legacyFlag;
	protected short columnCount;
	protected short rowCount;
	protected byte[] titleBytes;

	protected byte[][] keyBlocks;
	protected byte[] typeCodes;
	protected byte[][] valueBlocks;

	protected byte[] flagsPerEntry;
	protected byte[] sizesPerEntry;
	protected byte[][] labelBlocks;

	protected byte mode;
	protected byte level;

	/**
	 * @return the level
	 */
	public byte getLevel() {
		return level;
	}

	protected byte[] tailData;

	public short getColumnCount() {
		return columnCount;
	}

	public byte[] getTextBytes() {
		return textBytes;
	}

	protected byte[] textBytes;
	protected byte kind;

	/**
	 * @return the mode
	 */
	public byte getMode() {
		return mode;
	}

	public byte[] getTailData() {
		return tailData;
	}

	protected byte[] rawFlags;

	public short getRowCount() {
		return rowCount;
	}

	public byte[] getRawFlags() {
		return rawFlags;
	}

	public byte getRangeCode() {
		return this.rangeCode;
	}

	public boolean isRangeFlag() { return this.rangeFlag; }

	protected byte[] checksum;

	protected short maxCount;

	public short getMaxCount() {
		// A flag of 0x01 reports a max count of 0 regardless of the parsed value.
		return this.flag == 0x01 ? 0 : maxCount;
	}

	public byte[][] getValueBlocks() {
		return this.valueBlocks;
	}

	protected byte[] selector;
	protected long[] extraIds;

	protected boolean extrasPresent;
	public boolean hasExtras() {
		return this.extrasPresent;
	}

	protected String extraName;
	protected boolean extraEnabled, extraFlagB;
	protected byte extraCode, extraLevel;
	protected byte extraKind;
	protected byte extraSize;

	public String getExtraName() {
		return extraName;
	}

	public String[] getLabels() {
		return labels;
	}

	public boolean isExtraEnabled() {
		return extraEnabled;
	}

	public byte getExtraCode() {
		return extraCode;
	}

	public boolean isExtraFlagB() {
		return extraFlagB;
	}

	public byte getExtraLevel() {
		return extraLevel;
	}

	public byte[][] getLabelExtras() {
		return labelExtras;
	}
	protected long[] ids;
	protected byte[] meta;
	protected String[] names;

	protected boolean hasFooter;
	protected boolean searchEnabled;
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(512);

		sb.append("synevel=[");
		sb.append(' ').append("MUID").append('=').append(this.moduleUid);
		sb.append(';');
		sb.append(' ').append("FLAG").append('=').append(this.flag);
		sb.append(';');
		sb.append(' ').append("MCNT").append('=').append(this.matchCount);
		sb.append(';');
		// Reports only whether data is present, not its bytes.
		sb.append(' ').append("DATA").append('=').append(this.data != null);

		sb.append(']');
		return sb.toString();
	}

	public void load(app.codec2.Codec w2) throws ProtocolException {
		try {
			// no need to load data again.
			if (sizeBytes != null || data == null) return;

			// The blob is first passed through w2.encode and the result is read as a stream; every
			// read below must match its layout in order.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(w2.encode(data)));
			
			formatVersion = Serializer.readShort(dis);
			legacyFlag = Serializer.readFlag(dis);
			columnCount = Serializer.readShort(dis);
			rowCount = Serializer.readShort(dis);
			titleBytes = Serializer.readByteArray(dis);

			short totalBlocks = Serializer.readShort(dis);

			// totalBlocks sizes six parallel arrays, so index i in each refers to the same entry;
			// a negative count throws on allocation and is wrapped like any other failure.
			keyBlocks = new byte[totalBlocks][];
			typeCodes = new byte[totalBlocks];
			valueBlocks = new byte[totalBlocks][];
			flagsPerEntry = new byte[totalBlocks];
			sizesPerEntry = new byte[totalBlocks];
			labelBlocks = new byte[totalBlocks][];

			for(int i=0;i<totalBlocks; i++) {
				keyBlocks[i] = Serializer.readByteArray(dis);
				typeCodes[i] = Serializer.readByte(dis);
				valueBlocks[i] = Serializer.readByteArray(dis);
				flagsPerEntry[i] = Serializer.readByte(dis);
				sizesPerEntry[i] = Serializer.readByte(dis);
				labelBlocks[i] = Serializer.readByteArray(dis);
			}

			mode = Serializer.readByte(dis);
			level = Serializer.readByte(dis);
			tailData = Serializer.readByteArray(dis);
			kind = Serializer.readByte(dis);

			keyBytes = Serializer.readByteArray(dis);
			bodyBytes = Serializer.readByteArray(dis);

			searchEnabled = Serializer.readFlag(dis);
			groupMode = Serializer.readByte(dis);

			extraBytes = Serializer.readByteArray(dis);
			hasFooter = Serializer.readFlag(dis);

			caption = Serializer.readString(dis);
			
			iconBytes = Serializer.readByteArray(dis);
			infoBytes = Serializer.readByteArray(dis);
			listBytes = Serializer.readByteArray(dis);
			textBytes = Serializer.readByteArray(dis);
			rawFlags = Serializer.readByteArray(dis);
			meta = Serializer.readByteArray(dis);

			sizeBytes = Serializer.readByteArray(dis);
			maxCount = Serializer.readShort(dis);
			checksum = Serializer.readByteArray(dis);

			byte idKeyCount = Serializer.readByte(dis);
			// ids and names are parallel: each entry is a var-long followed by its string. The
			// count is a signed byte, so at most 127 entries fit.
			ids = new long[idKeyCount];
			names = new String[idKeyCount];

			for(int i=0;i<idKeyCount;i++) {
				ids[i] = Serializer.readVarLong(dis);
				names[i] = Serializer.readString(dis);
			}
			
			selector = Serializer.readByteArray(dis);

			// extraIds has its own signed-byte count and holds var-longs only; getHashes exposes
			// it.
			byte hidKeyCount = Serializer.readByte(dis);
			extraIds = new long[hidKeyCount];
			for(int i=0;i<hidKeyCount;i++) {
				extraIds[i] = Serializer.readVarLong(dis);
			}
			
			extrasPresent = Serializer.readFlag(dis);
			// The extras group is present only when its flag is set; otherwise its ten fields keep
			// whatever values they held before, which are defaults on a fresh instance.
			if(extrasPresent) {
				extraName = Serializer.readString(dis);
				extraEnabled = Serializer.readFlag(dis);
				extraFlagB = Serializer.readFlag(dis);
				extraCode = Serializer.readByte(dis);
				extraLevel = Serializer.readByte(dis);
				extraKind = Serializer.readByte(dis);
				extraSize = Serializer.readByte(dis);
				hasRange = Serializer.readFlag(dis);
				rangeCode = Serializer.readByte(dis);
				rangeFlag = Serializer.readFlag(dis);

			}

			byte lc = Serializer.readByte(dis);
			// labels, labelData and labelExtras are parallel, each entry holding a string and two
			// byte arrays.
			labels = new String[lc];
			labelData = new byte[lc][];
			labelExtras = new byte[lc][];

			for(int i=0;i<lc;i++) {
				labels[i] = Serializer.readString(dis);
				labelData[i] = Serializer.readByteArray(dis);
				labelExtras[i] = Serializer.readByteArray(dis);
			}
		} catch (Exception e) {
            // Any failure, including end of stream or a bad count, is rethrown as
            // ProtocolException carrying the codec and the cause.
            throw new ProtocolException((short) 12, w2, e, (byte)3);
		}
    }

	@Override
	public byte getType() {
		// kind, keyBytes and bodyBytes all come from load, so getType, getData and getHeader
		// return zero or null until it has run.
		return kind;
	}
	
	@Override
	public byte[] getData() {
		return keyBytes;
	}

	/**
	 * Computes a MAC over the key bytes, the key blocks and the title bytes.
	 */
	public byte[] encode(byte[] key) {
		// load must have run first, otherwise getKeyBlocks() is null and the loop throws
		// NullPointerException; blocks are fed in index order.
		Mac mac = new DefaultHmac();
		mac.init(key);
		mac.wipe(getData());
		
		for(int i=0;i<this.getKeyBlocks().length;i++)
			mac.wipe(this.getKeyBlocks()[i]);
		
		mac.wipe(this.getTitleBytes());
		
		return mac.finish();
	}

	@Override
	public byte[] getHeader() {
		return bodyBytes;
	}

	public boolean isLegacyFlag() {
		return legacyFlag;
	}

	public boolean isSearchEnabled() {
		return searchEnabled;
	}

	public boolean hasFooter() {
		return hasFooter;
	}

	public byte[] getTitleBytes() {
		return titleBytes;
	}

	public byte[] getListBytes() {
		return listBytes;
	}

	public byte[][] getKeyBlocks() {
		return this.keyBlocks;
	}

	public byte[] getTypeCodes() {
		return this.typeCodes;
	}

	public byte[] getSizesPerEntry() {
		return this.sizesPerEntry;
	}

	public byte[][] getLabelBlocks() {
		return this.labelBlocks;
	}

	public byte[] getFlagsPerEntry() {
		return this.flagsPerEntry;
	}

	public byte[] getMeta() { return this.meta; }

}
