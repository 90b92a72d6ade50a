package app.menu.model;

import app.customization.CustomizationManager;
import app.form4.LabelSpec;
import app.store3.Profile;
import app.util.DataUtils;
import app.util.DateFormatUtils;
import app.util.StringUtil;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Stores raw byte values by key and decodes them to text, dates, times, durations or icons on
 * read.
 */
public class DataStore
{
	private final Hashtable _data;
	private final CustomizationManager registry;
	private final Profile context;
	
	public void put(final String s, final byte[] array) {
		// A null array is ignored, so any existing value for the key is kept.
		if (array != null) {
			this._data.put(s, array);
		}
	}
	
	public int size() {
		return this._data.size();
	}
	
	public String getFormattedDate(final String s) {
		final String string = this.getString(s);
		String format;
		// A missing or unparseable value gives "" rather than throwing. The same holds for times
		// and durations.
		if (DateFormatUtils.isDate(string)) {
			format = DateFormatUtils.formatDate(DateFormatUtils.parseDate(string, true), TimeZone.getDefault(), true);
		}
		else {
			format = "";
		}
		return format;
	}
	
	public String getFormattedTime(final String s) {
		final String string = this.getString(s);
		String format;
		if (DateFormatUtils.isTime(string)) {
			format = DateFormatUtils.formatTime(DateFormatUtils.parseTime(string, true), TimeZone.getDefault(), true);
		}
		else {
			format = "";
		}
		return format;
	}
	
	public Object getItem(final String s) throws Exception {
		final byte[] bytes = this.getBytes(s);
		Object icon = null;
		if (bytes != null) {
			if (bytes.length > 0) {
				// The bytes must hold the decimal text of a byte, for example "5", which gives
				// icon 233. Non-numeric or out-of-range text throws NumberFormatException to the
				// caller.
				final byte byteValue = Byte.valueOf(StringUtil.bytesToString(bytes));
				// 127 means no icon is set
				if (byteValue != 127) {
					icon = this.registry.getIcon((short)(byteValue + 228));
				}
			}
		}
		return icon;
	}
	
	public LabelSpec createEntry(final String s) {
		return new LabelSpec(this.getString(s), this.context.isSealed(), this.registry.getSettings().getBackgroundColor(), this.registry.getSettings().getTextColor());
	}
	
	public String getFormattedDuration(final String s) {
		final String string = this.getString(s);
		String format;
		if (DateFormatUtils.isValidDuration(string)) {
			format = DateFormatUtils.formatDuration(DateFormatUtils.parseDuration(string, true), TimeZone.getDefault(), true);
		}
		else {
			format = "";
		}
		return format;
	}
	
	public byte[] getBytes(final String s) {
		return (byte[])this._data.get(s);
	}
	
	public String getString(final String s) {
		String string;
		// Gives "" in place of null, for example when the key is absent.
		if ((string = StringUtil.bytesToString(this.getBytes(s))) == null) {
			string = "";
		}
		return string;
	}
	
	public boolean hasValue(final String s) {
		return !DataUtils.isEmptyBytes(this.getBytes(s));
	}
	
	public DataStore(final CustomizationManager registry, final Profile context) {
		super();
		this._data = new Hashtable();
		this.registry = registry;
		this.context = context;
	}
}
