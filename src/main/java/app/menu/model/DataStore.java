/*
 * Holds raw byte values under string keys and converts them on demand into text, a formatted date,
 * time or duration, an icon looked up through the CustomizationManager, or a LabelSpec. Every
 * getter reads the bytes through getBytes. The text getters return an empty string when a value is
 * absent or does not parse, and getItem returns null.
 */
package app.menu.model;

import app.customization.CustomizationManager;
import app.form4.LabelSpec;
import app.store3.Profile;
import app.util.DataUtils;
import app.util.DateFormatUtils;
import app.util.StringUtil;
import java.util.Hashtable;
import java.util.TimeZone;

public class DataStore
{
	private final Hashtable _data;
	private final CustomizationManager registry;
	private final Profile context;
	
	public void put(final String key, final byte[] value) {
		// A null value is ignored, so any existing value for the key is kept.
		if (value != null) {
			this._data.put(key, value);
		}
	}
	
	public int size() {
		return this._data.size();
	}
	
	public String getFormattedDate(final String key) {
		final String text = this.getString(key);
		String format;
		if (DateFormatUtils.isDate(text)) {
			format = DateFormatUtils.formatDate(DateFormatUtils.parseDate(text, true), TimeZone.getDefault(), true);
		}
		else {
			format = "";
		}
		return format;
	}
	
	public String getFormattedTime(final String key) {
		final String text = this.getString(key);
		String format;
		if (DateFormatUtils.isTime(text)) {
			format = DateFormatUtils.formatTime(DateFormatUtils.parseTime(text, true), TimeZone.getDefault(), true);
		}
		else {
			format = "";
		}
		return format;
	}
	
	/**
	 * Parses the bytes as decimal text into a byte and adds 228 before the icon lookup, so "5"
	 * gives icon 233. Text that is not a number, or lies outside -128..127, makes Byte.valueOf
	 * throw NumberFormatException, which this method passes on.
	 */
	public Object getItem(final String key) throws Exception {
		final byte[] bytes = this.getBytes(key);
		Object icon = null;
		if (bytes != null) {
			if (bytes.length > 0) {
				final byte byteValue = Byte.valueOf(StringUtil.bytesToString(bytes));
				// 127 means no icon is set
				if (byteValue != 127) {
					icon = this.registry.getIcon((short)(byteValue + 228));
				}
			}
		}
		return icon;
	}
	
	/**
	 * Builds the label from the key's text, the profile's sealed flag and the background and text
	 * colours read from the current settings.
	 */
	public LabelSpec createEntry(final String key) {
		return new LabelSpec(this.getString(key), this.context.isSealed(), this.registry.getSettings().getBackgroundColor(), this.registry.getSettings().getTextColor());
	}
	
	public String getFormattedDuration(final String key) {
		final String text = this.getString(key);
		String format;
		if (DateFormatUtils.isValidDuration(text)) {
			format = DateFormatUtils.formatDuration(DateFormatUtils.parseDuration(text, true), TimeZone.getDefault(), true);
		}
		else {
			format = "";
		}
		return format;
	}
	
	public byte[] getBytes(final String key) {
		return (byte[])this._data.get(key);
	}
	
	/**
	 * The result is never null, so the format methods can pass it straight to DateFormatUtils.
	 */
	public String getString(final String key) {
		String text;
		if ((text = StringUtil.bytesToString(this.getBytes(key))) == null) {
			text = "";
		}
		return text;
	}
	
	public boolean hasValue(final String key) {
		return !DataUtils.isEmptyBytes(this.getBytes(key));
	}
	
	public DataStore(final CustomizationManager registry, final Profile context) {
		super();
		this._data = new Hashtable();
		this.registry = registry;
		this.context = context;
	}
}
