package app.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 texts of answers and scripts: dates "yyyy-MM-dd", times "HH:mm[:ss[.SSS]]", date-times
 * "yyyy-MM-ddTHH:mm[:ss[.SSS]]", each with an optional zone ("Z", "+hh:mm", "-hhmm"), and
 * durations "H:mm[:ss]". A text without a zone is read in UTC when utc is set, else in the
 * device's zone. Parsers give null for a text they cannot read.
 */
public class DateFormatUtils {
    public static final TimeZone DEFAULT_ZONE = TimeZone.getDefault();
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static final String ZONE = "(Z|[+-]\\d{2}:?\\d{2}|[+-]\\d{2})?";
    private static final String TIME = "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?";
    private static final Pattern DATE_P = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})" + ZONE);
    private static final Pattern TIME_P = Pattern.compile(TIME + ZONE);
    private static final Pattern DATETIME_P = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})[T ]" + TIME + ZONE);
    private static final Pattern DURATION_P = Pattern.compile("(\\d+):(\\d{2})(?::(\\d{2}))?");

    public static Date parseDate(String s, boolean utc) {
        final Matcher m = match(DATE_P, s);
        return m == null ? null : build(m.group(1), m.group(2), m.group(3), "0", "0", null, null, m.group(4), utc);
    }

    public static Date parseTime(String s, boolean utc) {
        final Matcher m = match(TIME_P, s);
        return m == null ? null : build("1970", "1", "1", m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), utc);
    }

    public static Date parseDateTime(String s, boolean utc) {
        final Matcher m = match(DATETIME_P, s);
        return m == null ? null : build(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6), m.group(7), m.group(8), utc);
    }

    /** A duration as the Date that far after the epoch. */
    public static Date parseDuration(String s, boolean utc) {
        final Matcher m = match(DURATION_P, s);
        if (m == null) {
            return null;
        }
        final long seconds = Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)));
        return new Date(seconds * 1000);
    }

    public static boolean isDateValue(String s) {
        return parseDate(s, true) != null;
    }

    public static boolean isTimeValue(String s) {
        return parseTime(s, true) != null;
    }

    public static boolean isValidDuration(String s) {
        return match(DURATION_P, s) != null;
    }

    public static boolean isNumberValue(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether the text is readable for the field type: 25/67 time, 26/65 date, else date-time. */
    public static boolean isValid(String s, byte type) {
        switch (type) {
            case 25:
            case 67:
                return isTimeValue(s);
            case 26:
            case 65:
                return isDateValue(s);
            default:
                return parseDateTime(s, true) != null;
        }
    }

    /** Sort keys: the instant of a date or time, the value of a number. */
    public static Long toDateKey(String s, boolean utc) {
        final Date d = parseDate(s, utc);
        return d == null ? null : d.getTime();
    }

    public static Long toTimeKey(String s, boolean utc) {
        final Date d = parseTime(s, utc);
        return d == null ? null : d.getTime();
    }

    public static Double toNumberKey(String s, boolean utc) {
        return Double.valueOf(s.trim());
    }

    /** "2020-1-5" becomes "2020-01-05"; unreadable or blank text is returned as given. */
    public static String normalizeDate(String s) {
        final Date d = parseDate(s, true);
        return d == null ? s : formatDate(d, UTC, false);
    }

    /** "9:05" becomes "09:05"; unreadable or blank text is returned as given. */
    public static String normalizeTime(String s) {
        final Date d = parseTime(s, true);
        return d == null ? s : formatTime(d, UTC, false);
    }

    /** yyyy-MM-dd in the zone (UTC when null). */
    public static String formatDate(Date d, TimeZone zone, boolean extended) {
        final Calendar c = calendar(d, zone);
        return pad(c.get(Calendar.YEAR), 4) + "-" + pad(c.get(Calendar.MONTH) + 1, 2) + "-" + pad(c.get(Calendar.DAY_OF_MONTH), 2);
    }

    /** HH:mm, or HH:mm:ss when extended, in the zone (UTC when null). */
    public static String formatTime(Date d, TimeZone zone, boolean extended) {
        final Calendar c = calendar(d, zone);
        final String hm = pad(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + pad(c.get(Calendar.MINUTE), 2);
        return extended ? hm + ":" + pad(c.get(Calendar.SECOND), 2) : hm;
    }

    public static String formatDateTime(Date d, TimeZone zone, boolean extended) {
        return formatDate(d, zone, extended) + "T" + formatTime(d, zone, extended);
    }

    /** A duration (Date after the epoch) as H:mm, or H:mm:ss when extended. */
    public static String formatDuration(Date d, TimeZone zone, boolean extended) {
        final long seconds = d.getTime() / 1000;
        final String hm = (seconds / 3600) + ":" + pad((int) (seconds / 60 % 60), 2);
        return extended ? hm + ":" + pad((int) (seconds % 60), 2) : hm;
    }

    /**
     * With shift set, moves a date read as UTC wall-clock time to the same wall-clock time in the
     * zone; without it the date is returned unchanged.
     */
    public static Date shiftToZone(Date d, TimeZone zone, boolean shift) {
        if (d == null || !shift) {
            return d;
        }
        return new Date(d.getTime() - zone.getOffset(d.getTime()));
    }

    private static Matcher match(Pattern p, String s) {
        if (s == null) {
            return null;
        }
        final Matcher m = p.matcher(s.trim());
        return m.matches() ? m : null;
    }

    private static Date build(String y, String mo, String d, String h, String mi, String s, String ms, String zone, boolean utc) {
        final int month = Integer.parseInt(mo);
        final int day = Integer.parseInt(d);
        final int hour = Integer.parseInt(h);
        final int minute = Integer.parseInt(mi);
        final int second = s == null ? 0 : Integer.parseInt(s);
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 24 || minute > 59 || second > 59) {
            return null;
        }
        final TimeZone tz = zone != null ? TimeZone.getTimeZone("GMT" + (zone.equals("Z") ? "" : zone)) : (utc ? UTC : TimeZone.getDefault());
        final Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.set(Integer.parseInt(y), month - 1, day, hour, minute, second);
        if (ms != null) {
            c.set(Calendar.MILLISECOND, Integer.parseInt((ms + "00").substring(0, 3)));
        }
        return c.getTime();
    }

    private static Calendar calendar(Date d, TimeZone zone) {
        final Calendar c = Calendar.getInstance(zone == null ? UTC : zone);
        c.setTime(d);
        return c;
    }

    private static String pad(int v, int width) {
        String s = String.valueOf(v);
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }
}
