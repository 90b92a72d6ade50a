package app.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates, times and date-times as replies and scripts hold them: "2024-01-09",
 * "13:05:00", "2024-01-09T13:05:00", each optionally followed by a zone designator ("Z", "+01:00",
 * "-0500"). Parsing also takes the basic form without separators and fractional seconds. Text
 * without a designator is read in UTC when utc is set, else in the device's zone. Text that is
 * not such a value throws IllegalArgumentException.
 */
public class DateFormatUtils {
	public static final TimeZone DEFAULT_ZONE = TimeZone.getTimeZone("UTC");

	private static final String ZONE = "(Z|[+-]\\d{2}(?::?\\d{2})?)?";
	private static final String TIME = "(\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d{1,9}))?)?";
	private static final String DATE = "(\\d{4})-?(\\d{2})-?(\\d{2})";
	private static final Pattern DATE_P = Pattern.compile(DATE + ZONE);
	private static final Pattern TIME_P = Pattern.compile(TIME + ZONE);
	private static final Pattern DATE_TIME_P = Pattern.compile(DATE + "T" + TIME + ZONE);

	private static Matcher match(Pattern p, String text) {
		Matcher m = p.matcher(text == null ? "" : text.trim());
		if (!m.matches()) throw new IllegalArgumentException("Not an ISO 8601 value: " + text);
		return m;
	}

	private static TimeZone zoneOf(String designator, boolean utc) {
		if (designator == null) return utc ? DEFAULT_ZONE : TimeZone.getDefault();
		if (designator.equals("Z")) return DEFAULT_ZONE;
		String d = designator.replace(":", "");
		String hhmm = d.length() == 3 ? d + "00" : d;
		return TimeZone.getTimeZone("GMT" + hhmm.substring(0, 3) + ":" + hhmm.substring(3));
	}

	private static int num(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	private static int millis(String fraction) {
		if (fraction == null) return 0;
		return Integer.parseInt((fraction + "00").substring(0, 3));
	}

	private static Date build(TimeZone tz, int y, int mo, int d, int h, int mi, int s, int ms) {
		Calendar c = Calendar.getInstance(tz);
		c.clear();
		c.setLenient(false);
		c.set(y, mo - 1, d, h, mi, s);
		c.set(Calendar.MILLISECOND, ms);
		return c.getTime();
	}

	/** Null for blank text (an empty date field). */
	public static Date parseDate(String text, boolean utc) {
		if (StringUtil.isBlank(text)) return null;
		Matcher m = match(DATE_P, text);
		return build(zoneOf(m.group(4), utc), num(m.group(1)), num(m.group(2)), num(m.group(3)), 0, 0, 0, 0);
	}

	/** A time on 1970-01-01. */
	public static Date parseTime(String text, boolean utc) {
		Matcher m = match(TIME_P, text);
		return build(zoneOf(m.group(5), utc), 1970, 1, 1, num(m.group(1)), num(m.group(2)), num(m.group(3)), millis(m.group(4)));
	}

	public static Date parseDateTime(String text, boolean utc) {
		Matcher m = match(DATE_TIME_P, text);
		return build(zoneOf(m.group(8), utc), num(m.group(1)), num(m.group(2)), num(m.group(3)),
				num(m.group(4)), num(m.group(5)), num(m.group(6)), millis(m.group(7)));
	}

	private static boolean parses(Pattern p, String text) {
		try {
			if (p == TIME_P) parseTime(text, true);
			else if (p == DATE_P) return parseDate(text, true) != null;
			else parseDateTime(text, true);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean isDate(String text) {
		return parses(DATE_P, text);
	}

	public static boolean isTime(String text) {
		return parses(TIME_P, text);
	}

	/** Answer types 25/67 hold times, 26/65 dates, the others date-times. */
	public static boolean isValid(String text, int type) {
		switch (type) {
		case 25:
		case 67:
			return isTime(text);
		case 26:
		case 65:
			return isDate(text);
		default:
			return parses(DATE_TIME_P, text);
		}
	}

	/** The date in extended form, keeping its zone designator: "20240109Z" gives "2024-01-09Z". */
	public static String normalizeDate(String text) {
		Matcher m = match(DATE_P, text);
		return m.group(1) + "-" + m.group(2) + "-" + m.group(3) + (m.group(4) == null ? "" : m.group(4));
	}

	/** The time as HH:mm:ss, keeping its zone designator: "1305" gives "13:05:00"; a blank text (no time) stays as it is. */
	public static String normalizeTime(String text) {
		if (StringUtil.isBlank(text)) return text;
		Matcher m = match(TIME_P, text);
		return m.group(1) + ":" + m.group(2) + ":" + (m.group(3) == null ? "00" : m.group(3))
				+ (m.group(5) == null ? "" : m.group(5));
	}

	/** Returns the date moved by the zone's offset at that instant when shift is set, else the date. */
	public static Date shiftToZone(Date date, TimeZone tz, boolean shift) {
		// No date (an empty field) stays none.
		if (!shift || date == null) return date;
		return new Date(date.getTime() + tz.getOffset(date.getTime()));
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : Integer.toString(n);
	}

	private static Calendar in(Date date, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz == null ? DEFAULT_ZONE : tz);
		c.setTime(date);
		return c;
	}

	private static String designator(Date date, TimeZone tz) {
		int off = (tz == null ? DEFAULT_ZONE : tz).getOffset(date.getTime()) / 60000;
		if (off == 0) return "Z";
		String sign = off < 0 ? "-" : "+";
		off = Math.abs(off);
		return sign + two(off / 60) + ":" + two(off % 60);
	}

	/** "yyyy-MM-dd" in the zone, with the zone's designator when withZone is set. */
	public static String formatDate(Date date, TimeZone tz, boolean withZone) {
		Calendar c = in(date, tz);
		String y = Integer.toString(c.get(Calendar.YEAR));
		while (y.length() < 4) y = "0" + y;
		return y + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
				+ (withZone ? designator(date, tz) : "");
	}

	/** "HH:mm:ss" in the zone, with the zone's designator when withZone is set. */
	public static String formatTime(Date date, TimeZone tz, boolean withZone) {
		Calendar c = in(date, tz);
		return two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND))
				+ (withZone ? designator(date, tz) : "");
	}

	/** "yyyy-MM-ddTHH:mm:ss" in the zone, with the zone's designator when withZone is set. */
	public static String formatDateTime(Date date, TimeZone tz, boolean withZone) {
		return formatDate(date, tz, false) + "T" + formatTime(date, tz, withZone);
	}

	/** Whether the text is a decimal number. */
	public static boolean isNumberValue(String text) {
		try {
			Double.parseDouble(text.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Sort keys: the instant of a date or a time, the value of a number. */
	public static Long toDateKey(String text, boolean utc) {
		Date date = parseDate(text, utc);
		return date == null ? null : Long.valueOf(date.getTime());
	}

	public static Long toTimeKey(String text, boolean utc) {
		return parseTime(text, utc).getTime();
	}

	public static Double toNumberKey(String text, boolean utc) {
		return Double.valueOf(text.trim());
	}

	private static final Pattern DURATION_P = Pattern.compile("(\\d+):(\\d{2})(?::(\\d{2}))?");

	public static boolean isValidDuration(String text) {
		return text != null && DURATION_P.matcher(text.trim()).matches();
	}

	/** A duration "H:mm[:ss]" as the Date that long after the epoch. */
	public static Date parseDuration(String text, boolean utc) {
		Matcher m = match(DURATION_P, text);
		return new Date(((long) num(m.group(1)) * 3600 + num(m.group(2)) * 60 + num(m.group(3))) * 1000);
	}

	/** A duration (a Date that long after the epoch) as "H:mm:ss". */
	public static String formatDuration(Date date, TimeZone tz, boolean withZone) {
		long s = date.getTime() / 1000;
		return (s / 3600) + ":" + two((int) (s / 60 % 60)) + ":" + two((int) (s % 60));
	}
}
