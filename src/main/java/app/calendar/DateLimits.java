/*
 * Works out the allowed range of year, month, day, hour and minute values from the minimum and
 * maximum DateParts held in CalendarSettings. Each bound method returns one field of a limit only
 * when ViewUtils.matchesFields says that limit lines up with the fields already chosen, and
 * otherwise returns a fixed default (1, 0, 59, 1900, or the minimum year plus 200). A limit whose
 * isZero() is true counts as absent, and its bounds fall back to those defaults.
 */
package app.calendar;

import app.date.DateParts;
import app.settings.CalendarSettings;
import app.ui6.ViewUtils;
import calendar.CalendarUtils;
import java.util.Calendar;

public class DateLimits {
    CalendarSettings settings;
    DateParts maxLimits;
    boolean maxUnbounded;
    DateParts minLimits;
    boolean minUnbounded;

    public DateLimits(CalendarSettings going) {
        this.settings = going;
        DateParts min = this.settings.minLimits;
        this.minLimits = min;
        this.maxLimits = this.settings.maxLimits;
        // Worked out once here, so a later change to the settings' limits is not seen by this
        // object.
        this.minUnbounded = min.isZero();
        this.maxUnbounded = this.maxLimits.isZero();
    }

    public DateParts getLimits() {
        return this.settings.limits;
    }

    /**
     * Month is 1-based and becomes Calendar's 0-based MONTH. Fields 1, 5 and 2 are YEAR,
     * DAY_OF_MONTH and MONTH. Example: month 4 sets MONTH 3 and returns 30.
     */
    public int daysInMonth(int year, int month) {
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.set(1, year);
        // Day 1 is set so that a leftover day such as 31 cannot push a shorter month into the next
        // one during the lenient recompute.
        calendar.set(5, 1);
        calendar.set(2, month - 1);
        return calendar.getActualMaximum(5);
    }

    /**
     * Upper bound for the minute in the given hour: maxLimits.minute when the max limit falls in
     * that hour, else 59.
     */
    public int maxDayOf(int year, int month, int day, int hour) {
        if (!this.maxUnbounded && ViewUtils.matchesFields(this.maxLimits, year, month, day, hour)) {
            return this.maxLimits.minute;
        }
        return 59;
    }

    public int maxYear() {
        if (this.maxUnbounded) {
            // With no max limit, the range spans 200 years from minYear(). If the min limit is
            // also absent, that is 1900 + 200 = 2100.
            return minYear() + 200;
        }
        return this.maxLimits.year;
    }

    /**
     * Lower bound for the day within the given year and month: minLimits.day when the min limit
     * falls in that month, else 1.
     */
    public int minMonthOf(int year, int month) {
        if (this.minUnbounded || !ViewUtils.matchesFields(this.minLimits, year, month)) {
            return 1;
        }
        return this.minLimits.day;
    }

    /**
     * Lower bound for the hour on the given day: minLimits.hour when the min limit falls on that
     * day, else 0.
     */
    public int minDayOf(int year, int month, int day) {
        if (this.minUnbounded || !ViewUtils.matchesFields(this.minLimits, year, month, day)) {
            return 0;
        }
        return this.minLimits.hour;
    }

    /**
     * Lower bound for the minute in the given hour, from minLimits. It checks minUnbounded and
     * never reads maxLimits.
     */
    public int maxMonthOf(int year, int month, int day, int hour) {
        if (this.minUnbounded || !ViewUtils.matchesFields(this.minLimits, year, month, day, hour)) {
            return 0;
        }
        return this.minLimits.minute;
    }

    public int minMonthOfYear(int year) {
        if (this.minUnbounded || !ViewUtils.matchesFields(this.minLimits, year)) {
            return 1;
        }
        return this.minLimits.month;
    }

    public int minYear() {
        if (this.minUnbounded) {
            return 1900;
        }
        return this.minLimits.year;
    }
}
