package app.calendar2;

import app.model2.Border;
import app.model2.Color2;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * One entry of a calendar question: a day, an optional begin and end time (none makes it an
 * all-day entry), its text, colour and text style. getDaySpan tells over how many neighbouring
 * columns the day layout of its AppointmentStore lets it reach.
 */
public class Appointment {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private final int id;
	private final Date date;
	private final Date start;
	private final Date end;
	private final String text;
	private final Color2 textStyle;
	private final byte alignment;
	private final int color;
	private final String startText;
	private final String endText;
	private final boolean enabled;
	private final Border margins;
	private final Border padding;
	int daySpan = 1;

	public Appointment(int id, Date date, Date start, Date end, String text, Color2 textStyle, byte alignment, int color,
			String startText, String endText, String dateText, Border outer, Border inner, boolean enabled) {
		this.id = id;
		this.date = date;
		this.start = start;
		this.end = end;
		this.text = text;
		this.textStyle = textStyle;
		this.alignment = alignment;
		this.color = color;
		this.startText = startText;
		this.endText = endText;
		this.enabled = enabled;
		this.margins = outer;
		this.padding = inner;
	}

	private static int field(Date d, int field) {
		if (d == null) return 0;
		Calendar c = Calendar.getInstance(UTC);
		c.setTime(d);
		return c.get(field);
	}

	public int getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public boolean isAllDay() {
		return start == null;
	}

	public int getStartHour() {
		return field(start, Calendar.HOUR_OF_DAY);
	}

	public int getStartMinute() {
		return field(start, Calendar.MINUTE);
	}

	public int getEndHour() {
		return field(end, Calendar.HOUR_OF_DAY);
	}

	public int getEndMinute() {
		return field(end, Calendar.MINUTE);
	}

	/** The length in hours; 0 for an all-day entry. */
	public float getFraction() {
		if (start == null || end == null) return 0;
		return (end.getTime() - start.getTime()) / 3600000f;
	}

	long startMillis() {
		return start == null ? date.getTime() : start.getTime();
	}

	/** The end used for overlaps: at least half an hour after the start, as the views draw it. */
	long endMillis() {
		long s = startMillis();
		long e = end == null ? s : end.getTime();
		return Math.max(e, s + 1800000L);
	}

	public int getDaySpan() {
		return daySpan;
	}

	public String getText() {
		return text;
	}

	public int getColor() {
		return color;
	}

	public Color2 getTextStyle() {
		return textStyle;
	}

	public byte getAlignment() {
		return alignment;
	}

	public String getStartText() {
		return startText;
	}

	public String getEndText() {
		return endText;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** The space around the entry's row. */
	public Border getMargins() {
		return margins;
	}

	/** The space inside the entry's row. */
	public Border getPadding() {
		return padding;
	}
}
