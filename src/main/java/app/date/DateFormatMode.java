/*
 * Enumerates seven date format modes, each a plain constant with no fields or behaviour.
 */
package app.date;

public enum DateFormatMode {
	ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH, YEAR, WEEK_YEAR;
}
