/*
 * Creates Calendar instances in the default time zone, for the default locale or a given one, and
 * each call returns a new instance that callers may change.
 */
package calendar;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtils {

	public static Calendar getCalendar() {
		return(CalendarUtils.getCalendarForLocale(Locale.getDefault()));
	}
	
	public static Calendar getCalendarForLocale(Locale locale) {
		return(Calendar.getInstance(TimeZone.getDefault(), locale));
	}
}
