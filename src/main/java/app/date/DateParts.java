/*
 * Breaks a millisecond timestamp into public calendar fields once, when constructed; a timestamp
 * of exactly 0 is flagged as zero and leaves all fields at 0.
 */
package app.date;

import java.util.Calendar;

import calendar.CalendarUtils;

public class DateParts {

	private boolean zero = false;

	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int week;

	public DateParts(long time) {
		decompose(time);
	}

	/**
	 * Linux time: 0 - January 1, 1970, 00:00:00
	 */
	private void decompose(long time) {
		if (time == 0L) {
			zero = true;
			return;
		}
		Calendar calendar = CalendarUtils.getCalendar();
		calendar.clear();
		calendar.setTimeInMillis(time);
		week = calendar.get(Calendar.WEEK_OF_YEAR);
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January is stored as 1.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}

	public boolean isZero() {
		return zero;
	}
}
