/*
 * Shows one day of a quiz item's calendar: a date header above a scrollable day view that lists
 * that day's appointments, with next and previous controls that move one day at a time. showMonth
 * is where the view is rebuilt. It stores the day in monthHelper and selectedDay, and the other
 * methods read those two back as the current date. Stepping and header date picks test the target
 * with isOutOfRange first. A rejected date leaves the state as it was and only reports its
 * formatted text through onTitleChanged. Month and day choices are passed unchanged to the base
 * class listener.
 */
package calendar2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.demo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.quiz.model.QuizItem;
import app.date.DateFormatMode;
import app.calendar2.Appointment;
import calendar.BaseCalendarView;
import calendar.CalendarUtils;
import calendar.DateSelectionView;
import calendar.SelectionListener;

public class CalendarView extends BaseCalendarView implements DateSelectionView.DateSelectionListener, SelectionListener {


    /**
     * Captured once per instance; every calendar built in showMonth uses it, so a later change to
     * the default locale does not reach this view.
     */
    private Locale locale = Locale.getDefault();
    /**
     * Pixel width from the constructor's size, passed to each DayCalendarView that showMonth
     * builds.
     */
    private int width;
    /**
     * Replaced on every showMonth call, so it belongs to the day currently shown.
     */
    private DayCalendarView dayAdapter;
    private QuizItem calendarData;
    /**
     * Day of month, 1-based, combined with monthHelper's year and month to form the selected date.
     */
    private int selectedDay;
    private InterceptingScrollView scrollContainer;


    /**
     * showMonth runs at the end of the constructor, so dateSelectionView must be created before
     * it. The width handed to the day view is taken from size.
     */
    public CalendarView(Context context, QuizItem calendarItem, Size2 size, DisplayUtils.Density density, DisplayMetrics displayMetrics, Date date, BaseCalendarView.CalendarListener listener, byte viewMode, boolean bool) {
        super(context, calendarItem.getStyle(), density, displayMetrics, listener, calendarItem.getCalendarStyle(), bool, viewMode);
        this.calendarData = calendarItem;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.dateSelectionView = new DateSelectionView(getContext(), baseStyle, DateFormatMode.YEAR_MONTH_DAY, calendarItem.getTitle(), calendarItem.getStyle(), calendarItem.getFont(), calendarItem);
        this.dateSelectionView.setDateSelectionListener(this);
        // Stored before showMonth runs because showMonth hands it to the new day view.
        this.width = size.getWidth();
        showMonth(date);
    }


    /**
     * Reads only the drawable's bounds, since inJustDecodeBounds stops any pixel allocation, and
     * returns its decoded height.
     */
    private int getWidthOfNextPreviousButtons() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.i61, options);
        return options.outHeight;
    }

    @Override
    public void onMonthSelected(int i) {
        this.listener.onMonthSelected(i);
    }


    @Override
    public void onNextClicked(View view) {
        // Hides the soft keyboard for the clicked view, then advances one day; the previous
        // control mirrors this.
        KeyboardHelper.hideKeyboard(view);
        selectNextDay();
    }

    @Override
    public void onDaySelected(int i) {
        this.listener.onDaySelected(i);
    }


    @Override
    public void onPreviousClicked(View view) {
        KeyboardHelper.hideKeyboard(view);
        selectPreviousDay();
    }

    @Override
    public void onDateSelected(Date date) {
        // An out-of-range pick keeps the current day and only reports the picked date's text as
        // the title; an accepted pick rebuilds the whole view for it and clears the listener's
        // selection.
        if (isOutOfRange(date)) {
            listener.onTitleChanged(dayFormat.format(date));
        } else {
            showMonth(date);
            listener.onSelectionCleared();
        }
    }


    public int getCurrentTimeYOffset() {
        // Delegates to the day view, so showMonth must have run first, which the constructor
        // ensures.
        return dayAdapter.getCurrentTimeYOffset();
    }

    @Override
    public Date getCurrentlySelectedDate() {
        // Only year, month and day are set, so the time-of-day fields keep whatever the calendar
        // from CalendarUtils carries, unlike getCurrentlySelectedDay.
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.set(Calendar.YEAR, monthHelper.getYear());
        calendar.set(Calendar.MONTH, monthHelper.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, this.selectedDay);
        return calendar.getTime();
    }

    public Date getCurrentlySelectedDay() {
        // MonthDisplayHelper's month is 0-based, as GregorianCalendar expects, and the time is
        // midnight in the default time zone; month 0 with day 15 gives 15 January at 00:00.
        return new GregorianCalendar(this.monthHelper.getYear(), this.monthHelper.getMonth(), this.selectedDay).getTime();
    }


    @Override
    protected void updateView(boolean z) {
        Date currentlySelectedDay = getCurrentlySelectedDay();
        // Reports the selected day as the title only when the caller passes z as true and the day
        // lies outside the allowed range; otherwise nothing happens.
        if (z && isOutOfRange(currentlySelectedDay)) {
            this.listener.onTitleChanged(this.dayFormat.format(currentlySelectedDay));
        }
    }


    public void refresh() {
        // Only closes an open date dialog; the shown day is not rebuilt.
        DateSelectionView dateSelectionView = this.dateSelectionView;
        if (dateSelectionView != null) {
            dateSelectionView.dismissDialog();
        }
    }

    public void showMonth(Date date) {
        // Clears all children first because each call adds the header and the scroll tree again.
        removeAllViews();
        Calendar calendarForLocale = CalendarUtils.getCalendarForLocale(this.locale);
        calendarForLocale.setTime(date);
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; the last argument, 2, is
        // Calendar.MONDAY, so weeks start on Monday.
        this.monthHelper = new MonthDisplayHelper(calendarForLocale.get(1), calendarForLocale.get(2), 2);
        this.selectedDay = calendarForLocale.get(5);
        // Style 0 is DateFormat.FULL, so the header shows the full date style of this view's
        // locale.
        this.dateSelectionView.setDateText(date, SimpleDateFormat.getDateInstance(0, this.locale).format(date));
        addView(this.dateSelectionView);
        // Appointments here and the week grid below are fetched for the same year, month and day
        // now held in monthHelper and selectedDay.
        Appointment[] appointmentsForDay = this.calendarData.getAppointmentProvider().getAppointments(this.monthHelper.getYear(), this.monthHelper.getMonth(), this.selectedDay);
        Calendar selectedCalendar = CalendarUtils.getCalendarForLocale(this.locale);
        // The round trip through getCurrentlySelectedDay yields the year, month and day just
        // stored, which are compared with today below.
        selectedCalendar.setTime(getCurrentlySelectedDay());
        int selectedYear = selectedCalendar.get(1);
        int selectedMonth = selectedCalendar.get(2);
        int selectedDayOfMonth = selectedCalendar.get(5);
        Calendar todayCalendar = CalendarUtils.getCalendarForLocale(this.locale);
        int todayDayOfMonth = todayCalendar.get(5);
        boolean z = true;
        // true when the selected day is today
        boolean isToday = todayDayOfMonth == selectedDayOfMonth && todayCalendar.get(2) == selectedMonth && todayCalendar.get(1) == selectedYear;
        this.dateSelectionView.setCurrentDayColor(isToday);
        // A new day view is built on each call from the width, metrics, colour scheme, view mode,
        // today flag, appointments and week grid, with this view passed to it as well.
        this.dayAdapter = new DayCalendarView(getContext(), this.metrics, this.width, appointmentsForDay, this, this.colorScheme, this.viewMode, isToday, this.calendarData.getAppointmentProvider().getWeekGrid(this.monthHelper.getYear(), this.monthHelper.getMonth(), this.selectedDay));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Orientation 1 is VERTICAL.
        linearLayout.setOrientation(1);
        // The vertical scroller lets dayAdapter decide release events through the TouchInterceptor
        // link, while the inner horizontal container pans sideways, so the day view scrolls on
        // both axes.
        this.scrollContainer = new InterceptingScrollView(getContext());
        this.scrollContainer.setInterceptor(this.dayAdapter);
        HorizontalScrollContainer horizontalScrollContainer = new HorizontalScrollContainer(getContext());
        horizontalScrollContainer.addView(this.dayAdapter);
        this.scrollContainer.addView(horizontalScrollContainer);
        linearLayout.addView(this.scrollContainer);
        addView(linearLayout);
        if (!this.compact) {
            // FOCUS_AFTER_DESCENDANTS
            horizontalScrollContainer.setDescendantFocusability(262144);
            this.scrollContainer.setDescendantFocusability(262144);
            setFocusable(z);
            setFocusableInTouchMode(z);
            setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    int action = keyEvent.getAction();
                    int keyCode = keyEvent.getKeyCode();
                    // Only key-down events act: code 21 (DPAD_LEFT) steps back one day and 22
                    // (DPAD_RIGHT) steps forward, both consuming the event; other keys and up
                    // events return false so they pass on. The listener is replaced on every
                    // showMonth call.
                    if (action == 0) {
                        if (keyCode == 21) {
                            CalendarView.this.onPreviousClicked(view);
                            return true;
                        } else if (keyCode != 22) {
                            return false;
                        } else {
                            CalendarView.this.onNextClicked(view);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        invalidate();
    }

    public void selectNextDay() {
        // Starts at 1 for the month wrap-around; inside the month it is overwritten with the
        // current day plus one.
        int newDay = 1;
        int oldDay = this.selectedDay;
        int numberOfDaysInMonth = this.monthHelper.getNumberOfDaysInMonth();
        int currentDay = this.selectedDay;
        // Example: day 31 in a 31-day month moves monthHelper to the next month and picks day 1;
        // day 14 simply becomes 15.
        if (currentDay == numberOfDaysInMonth) {
            this.monthHelper.nextMonth();
        } else {
            newDay = currentDay + 1;
        }
        this.selectedDay = newDay;
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.set(Calendar.YEAR, this.monthHelper.getYear());
        calendar.set(Calendar.MONTH, this.monthHelper.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, this.selectedDay);
        Date time = calendar.getTime();
        if (isOutOfRange(time)) {
            // stay on the previously selected day
            if (oldDay == numberOfDaysInMonth) {
                // Undoes the month change only when one happened, which the old day equalling the
                // old month's length shows; numberOfDaysInMonth was read before nextMonth.
                this.monthHelper.previousMonth();
            }
            this.selectedDay = oldDay;
            // The title gets the rejected date's text, not that of the day that is kept.
            this.listener.onTitleChanged(this.dayFormat.format(time));
            return;
        }
        // An accepted step rebuilds the whole view from the new date and clears the listener's
        // selection.
        showMonth(time);
        this.listener.onSelectionCleared();
    }

    public void selectPreviousDay() {
        int newDay;
        int oldDay = this.selectedDay;
        if (oldDay == 1) {
            // The month moves back first so getNumberOfDaysInMonth returns the new month's length;
            // day 1 of March becomes 28 or 29 February, depending on the year.
            this.monthHelper.previousMonth();
            newDay = this.monthHelper.getNumberOfDaysInMonth();
        } else {
            newDay = oldDay - 1;
        }
        this.selectedDay = newDay;
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.set(Calendar.YEAR, this.monthHelper.getYear());
        calendar.set(Calendar.MONTH, this.monthHelper.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, this.selectedDay);
        Date time = calendar.getTime();
        if (isOutOfRange(time)) {
            // stay on the previously selected day
            if (oldDay == 1) {
                // Moves monthHelper forward again only if the step crossed back into the previous
                // month.
                this.monthHelper.nextMonth();
            }
            this.selectedDay = oldDay;
            this.listener.onTitleChanged(this.dayFormat.format(time));
            return;
        }
        showMonth(time);
        this.listener.onSelectionCleared();
    }
}
