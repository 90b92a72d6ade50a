package app.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.core2.ZenlaroClientProxy;
import app.menu.model.CategoryFlags;
import app.menu.model.DataStore;
import app.text2.TextCodec;
import app.util.DateFormatUtils;
import app.util.StringUtil;

/**
 * Display text of a stored value by its type: times (25, 67), dates (26, 65) and date-times (27)
 * in the localizer's style for the format code, decimals (5, 15) with the localizer's decimal
 * separator; other types show the value as it is. The value is read from the entry's store under
 * the column's name when a store and column are given, else the given value is used. A value the
 * type's format cannot read is shown as it is; a missing value gives "".
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    public static String format(DataStore store, CategoryFlags column, byte type, String value, byte formatCode) {
        String text = readValue(store, column, value);
        if (StringUtil.isBlank(text)) {
            return "";
        }
        TextCodec codec = ZenlaroClientProxy.getInstance().getLocalizer();
        try {
            switch (type) {
                case 25:
                case 67:
                    return codec.parse(text);
                case 26:
                case 65:
                    return codec.mask(text, formatCode);
                case 27:
                    return codec.pad(text, formatCode);
                case 5:
                case 15:
                    return text.replace('.', codec.getSeparator());
                default:
                    return text;
            }
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * A named format: a date pattern (as SimpleDateFormat takes it) for the date and time types;
     * a blank one formats as format code 0 does.
     */
    public static String format(DataStore store, CategoryFlags column, byte type, String value, String pattern) {
        if (StringUtil.isBlank(pattern)) {
            return format(store, column, type, value, (byte) 0);
        }
        String text = readValue(store, column, value);
        Date date = null;
        try {
            switch (type) {
                case 25:
                case 67:
                    date = DateFormatUtils.parseTime(text, true);
                    break;
                case 26:
                case 65:
                    date = DateFormatUtils.parseDate(text, true);
                    break;
                case 27:
                    date = DateFormatUtils.parseDateTime(text, true);
                    break;
                default:
                    break;
            }
            if (date != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dateFormat.format(date);
            }
        } catch (Exception e) {
            // the pattern or the value cannot be read: shown as the code-0 format gives it
        }
        return format(null, null, type, text, (byte) 0);
    }

    private static String readValue(DataStore store, CategoryFlags column, String value) {
        if (store != null && column != null) {
            return store.getString(column.getName());
        }
        return value;
    }
}
