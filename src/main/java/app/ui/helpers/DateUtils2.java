/*
 * Converts field strings to dates and formats time strings to match the device clock setting.
 * parseDate picks a DateFormatUtils parser by field type id and shifts the result into the default
 * time zone. formatTime reparses a time with the given pattern and re-emits it in 12-hour form
 * only when the device is not set to 24-hour time.
 */
package app.ui.helpers;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.events3.ErrorLog;
import app.util.DateFormatUtils;

/**
 * Date manipulation
 */
public class DateUtils2 {

    /**
     * Parses string to date.
     */
    public static Date parseDate(final String strDate, final byte fieldTypeId, final ErrorLog error) {

        // Ids 65, 66 and 67 choose date, time and date-time parsing. Any other id leaves date null
        // and still passes it to shiftToZone. A RuntimeException is handed to error and null is
        // returned.
        try {
            Date date = null;
            switch (fieldTypeId) {
                case 65:
                    date = DateFormatUtils.parseDate(strDate, true);
                    break;

                case 66:
                    date = DateFormatUtils.parseTime(strDate, true);
                    break;

                case 67:
                    date = DateFormatUtils.parseDateTime(strDate, true);
                    break;
            }
            return DateFormatUtils.shiftToZone(date, TimeZone.getDefault(), true);
        } catch (RuntimeException e) {
            error.handleException(e);
        }

        return null;
    }

    public static String formatTime(Context context, String stringTime, String timeFormattingPattern, Locale locale) {
        if (!is24Hour(context)) {
            SimpleDateFormat defaultDateFormatter = new SimpleDateFormat(timeFormattingPattern, Locale.UK);
            Date dt = null;
            try {
                dt = defaultDateFormatter.parse(stringTime);
                // Lowercasing the pattern turns HH into hh and " a" adds the marker, so "14:30"
                // with "HH:mm" becomes "02:30 PM" in an English locale. An unparsable string is
                // returned unchanged.
                return new SimpleDateFormat(timeFormattingPattern.toLowerCase() + " a", locale).format(dt);
            } catch (ParseException e) {

            }
        } else {
            return stringTime;
        }
        return stringTime;
    }

    public static boolean is24Hour(Context parentContext) {
        if (android.text.format.DateFormat.is24HourFormat(parentContext)) {
            return true;
        }
        return false;
    }
}
