/*
 * Abstract base for calendar views. The constructor stores callbacks, colors and display settings,
 * picks per-density styles for the previous and next buttons, the header and the cells, and builds
 * a seven-entry short weekday header ordered from the locale's first day of week, recording where
 * Sunday and Saturday fall. Subclasses draw through updateView and report the chosen date through
 * getCurrentlySelectedDate. setDateRange stores day-truncated bounds, which isOutOfRange checks
 * inclusively, and then calls updateView.
 */
package calendar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.widget.LinearLayout;

import app.model2.Canvas2;
import app.model2.Color2;
import app.ui.helpers.DisplayUtils;
import app.util.StringUtil;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class BaseCalendarView extends LinearLayout {
	
	protected final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	protected final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	// view callbacks
	protected final CalendarListener listener;
	protected final Canvas2 colorScheme;
	// styling
	protected final DisplayUtils.Density densityBucket;
	protected final DisplayMetrics metrics;
	protected Color2 baseStyle = Color2.OPAQUE_DEFAULT;
	// configuration
	protected boolean compact;
	
	protected byte viewMode;
	/**
	 * Calendar constant of the first weekday (Calendar.SUNDAY is 1 through SATURDAY 7), taken from
	 * the view locale or, in the fallback, from English.
	 */
	protected int firstDayOfWeek;

	protected Color2 previousStyle = Color2.OPAQUE_DEFAULT;
	protected Color2 headerStyle = Color2.OPAQUE_DEFAULT;
	protected Color2 nextStyle = Color2.OPAQUE_DEFAULT;
	protected Color2 cellStyle = Color2.OPAQUE_DEFAULT;
	
	protected String[] weekdayNames;
	/**
	 * Seven short names in display order, starting at firstDayOfWeek.
	 */
	protected String[] shortWeekdayNames;
	/**
	 * Display columns of Sunday (slot 0) and Saturday (slot 1) within shortWeekdayNames.
	 */
	protected int[] weekendIndices = new int[2];
	
	/**
	 * Bounds are stored already truncated to midnight, and null leaves that side unbounded.
	 */
	private Date minDate;
	private Date maxDate;
	protected MonthDisplayHelper monthHelper;
	protected DateSelectionView dateSelectionView;
	/**
	 * Assigned by the field initializers, which run before the constructor body, so
	 * initWeekdayNames already sees it.
	 */
	private Locale locale = Locale.getDefault();
	
	public BaseCalendarView(Context context, Canvas2 colorScheme, DisplayUtils.Density densityBucket, DisplayMetrics metrics, CalendarListener listener, Color2 baseStyle, boolean compact, byte viewMode) {
		super(context);
		this.listener = listener;
		this.colorScheme = colorScheme;
		this.densityBucket = densityBucket;
		this.metrics = metrics;
		this.baseStyle = baseStyle;
		this.compact = compact;
		this.viewMode = viewMode;
		
		// Both calls need the fields assigned above, for example applyDensityStyles reads
		// densityBucket.
		applyDensityStyles();
		initWeekdayNames();
	}
	
	/**
	 * Chooses styles by screen density, and within each branch the previous and next buttons get
	 * equal styles. With a null bucket the OPAQUE_DEFAULT values from the field initializers stay
	 * in place.
	 */
	private void applyDensityStyles() {
		
		if (densityBucket != null) {
			switch (densityBucket) {
			case XHDPI:
			case XXHDPI:
				nextStyle = new Color2((byte) 1, (byte) 2);
				previousStyle = new Color2((byte) 1, (byte) 2);
				headerStyle = new Color2((byte) 3, (byte) 2);
				cellStyle = new Color2((byte) 0, (byte) 2);
				break;
			case HDPI:
				nextStyle = new Color2((byte) 1, (byte) 1);
				previousStyle = new Color2((byte) 1, (byte) 1);
				headerStyle = new Color2((byte) 3, (byte) 1);
				cellStyle = new Color2((byte) 0, (byte) 0);
				break;
			case LDPI:
			case MDPI:
				nextStyle = new Color2((byte) 1, (byte) 0);
				previousStyle = new Color2((byte) 1, (byte) 0);
				headerStyle = new Color2((byte) 3, (byte) 0);
				cellStyle = new Color2((byte) 0, (byte) 0);
				break;
			case TVDPI:
				nextStyle = new Color2((byte) 1, (byte) 1);
				previousStyle = new Color2((byte) 1, (byte) 1);
				headerStyle = new Color2((byte) 3, (byte) 1);
				cellStyle = new Color2((byte) 0, (byte) 1);
				break;
			// Any bucket not named above gets the same values as TVDPI.
			default:
				nextStyle = new Color2((byte) 1, (byte) 1);
				previousStyle = new Color2((byte) 1, (byte) 1);
				headerStyle = new Color2((byte) 3, (byte) 1);
				cellStyle = new Color2((byte) 0, (byte) 1);
				break;
			}
		}
	}
	
	private void initWeekdayNames() {
		firstDayOfWeek = CalendarUtils.getCalendarForLocale(locale).getFirstDayOfWeek();
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(locale);
		String[] shortWeekdays = dateFormatSymbols.getShortWeekdays();
		weekdayNames = dateFormatSymbols.getWeekdays();
		
		/*
		 * the short weekdays are expected as an array of 8 entries where
		 * the first entry is unused. revert to English entries whenever
		 * the length is not 8
		 */
		if (shortWeekdays == null || shortWeekdays.length != 8) {
			// The English symbols and the English first day are taken together so that the array
			// length and the index arithmetic below stay consistent.
			Locale fixLoc = Locale.ENGLISH;
			firstDayOfWeek = CalendarUtils.getCalendarForLocale(fixLoc).getFirstDayOfWeek();
			DateFormatSymbols enFormats = new DateFormatSymbols(fixLoc);
			shortWeekdays = enFormats.getShortWeekdays();
			weekdayNames = enFormats.getWeekdays();
		}
		
		shortWeekdayNames = new String[7];
		
		// weekdays from the first day of week up to Saturday
		int index = 0;
		// Copies shortWeekdays[firstDayOfWeek..7]. For example, Monday first (2) gives i=0..5,
		// which is Mon..Sat, and leaves index at 6. Sunday first (1) copies all seven entries,
		// 1..7.
		for (int i=0; i<=shortWeekdayNames.length-firstDayOfWeek; i++, index++) {
			shortWeekdayNames[i] = shortWeekdays[firstDayOfWeek+i];
		}
		
		// first day of week is not Sunday: append the days from Sunday on
		if (firstDayOfWeek != Calendar.SUNDAY) {
			int former = 1;
			// Fills the remaining slots from entry 1 onward, so for Monday first only slot 6 is
			// left and it gets Sunday.
			for (int i=index; i<7; i++, index++) {
				shortWeekdayNames[i] = shortWeekdays[former];
				former++;
			}
			
			// create weekend indices from calendar names
			for (int i=0; i<shortWeekdayNames.length; i++) {
				// Positions are found by comparing names, so for Monday first Sunday lands at 6
				// and Saturday at 5.
				if (StringUtil.equalsNullSafe(shortWeekdayNames[i], shortWeekdays[Calendar.SUNDAY])) {
					weekendIndices[0] = i;
				}
				if (StringUtil.equalsNullSafe(shortWeekdayNames[i], shortWeekdays[Calendar.SATURDAY])) {
					weekendIndices[1] = i;
				}
			}
		} else {
			// Sunday is first weekday, Saturday the last
			weekendIndices[0] = 0;
			weekendIndices[1] = shortWeekdayNames.length-1;
		}
	}
	
	/**
	 * Returns true when the day of date lies before minDate or after maxDate. Dates on the bound
	 * days count as in range, because the time part is dropped first.
	 */
	protected boolean isOutOfRange(Date date) {
		Date day = truncateToDay(date);
		
		if (minDate != null && minDate.after(day)) {
			return(true);
		}
		if (maxDate != null && maxDate.before(day)) {
			return(true);
		}
		return(false);
	}

	/**
	 * Returns midnight of the same day in the default time zone, so 14:35:10.250 becomes
	 * 00:00:00.000 on that day, as a new Date.
	 */
	protected Date truncateToDay(Date date) {
		Calendar cal = CalendarUtils.getCalendar();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return(cal.getTime());
	}
	
	protected abstract void updateView(boolean useAnimations);
	
	/**
	 * The bounds change only when both are non-null, otherwise the previous range stays.
	 * updateView runs in either case, with update passed as useAnimations.
	 */
	public void setDateRange(Date min, Date max, boolean update) {
		if (min != null && max != null) {
			this.minDate = truncateToDay(min);
			this.maxDate = truncateToDay(max);
		}
		updateView(update);
	}
	
	public abstract Date getCurrentlySelectedDate();
	
	public interface CalendarListener {
		public void onMonthSelected(int value);
		public void onDaySelected(int value);
		public void onSelectionCleared();
		public void onTitleChanged(String text);
	}
	
}
