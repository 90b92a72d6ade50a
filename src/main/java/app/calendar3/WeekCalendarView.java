/*
 * Shows one week as a calendar: a date header, a row of seven day labels, and a row of day buttons
 * lying under the week grid drawn by CalendarView, which the grid's touches are hit-tested
 * against. showDate is the path that rebuilds everything: it replaces the shared Calendar,
 * recomputes the selected weekday and day of month, and reassembles the whole view tree. The
 * constructor, week stepping and date picks all go through it. A day click changes the selection
 * in place, updating the calendar, monthHelper and the header title without a rebuild, and the
 * base class's range checks decide whether a move is taken or only the title is updated.
 */
package app.calendar3;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;

import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import app.quiz.model.QuizItem;

import app.date.DateFormatMode;

import calendar.BaseCalendarView;
import calendar.CalendarUtils;
import calendar.DateSelectionView;
import calendar.SelectionListener;

import calendar2.HorizontalScrollContainer;
import calendar2.InterceptingScrollView;

/**
 * Listens both to its DateSelectionView header (previous, next and picked dates) and to the week
 * grid, and passes month and day selections straight on to the base class's listener.
 */
public class WeekCalendarView extends BaseCalendarView implements DateSelectionView.DateSelectionListener, SelectionListener{

    /**
     * Column 0–6 of today in the shown week, or -1 when today is not in it; the button layout pass
     * sets it, and each day click reads it to restore today's outline.
     */
    private int todayIndex = -1;
    private LinearLayout dayLabelRow;
    private InterceptingScrollView weekHeader;

    /**
     * Scratch buffers reused by isPointInView on each hit test, so the touch path does not
     * allocate a Rect or array per event.
     */
    private Rect drawingRect = new Rect();
    private int[] locationOnScreen = new int[2];
    private int availableWidth;
    private QuizItem eventSource;
    private int selectedColor;
    private int selectedTextColor;
    private int textColor;
    private int todayColor;
    private byte mode;
    /**
     * Calendar.DAY_OF_WEEK of the selected day (1 = Sunday … 7 = Saturday); minus one, it indexes
     * the Sunday-first list from getWeekDays and the label and button rows.
     */
    private int selectedWeekday;
    private Locale locale;
    private String[] shortWeekdayNames;
    private int selectedDayOfMonth;
    private CalendarView weekView;
    /**
     * Written by the button layout pass; addDayLabels computes its own local copy with the same
     * formula.
     */
    private float dayWidth;
    private boolean interactive;
    private int padding;
    private String weekLabel;
    LinearLayout dayButtonRow;
    /**
     * Sits on the selected date; getWeekDays moves it and puts it back, the week steppers move it
     * before showDate replaces it with a fresh instance, and day clicks set it directly.
     */
    private Calendar calendar;

    public WeekCalendarView(Context context, QuizItem eventSource, Size2 size, DisplayUtils.Density density, DisplayMetrics displayMetrics, Date date, CalendarListener listener, byte mode, boolean interactive) {
        super(context, eventSource.getStyle(), density, displayMetrics, listener, eventSource.getCalendarStyle(), interactive, mode);
        this.eventSource = eventSource;
        this.mode = mode;
        this.interactive = interactive;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Created before showDate runs, because showDate sets its text and adds it as the first
        // child.
        dateSelectionView = new DateSelectionView(getContext(), baseStyle, DateFormatMode.WEEK_YEAR, this.eventSource.getTitle(), eventSource.getStyle(), eventSource.getFont(), this.eventSource);
        dateSelectionView.setDateSelectionListener(this);
        this.availableWidth = size.getWidth();
        locale = Locale.getDefault();
        // Keeps the accent's RGB and forces alpha to 0x70, so the selection fill is
        // semi-transparent; & binds before |, so the old alpha is cleared first.
        selectedColor = colorScheme.getAccentColor() & 0xffffff | 0x70000000;
        selectedTextColor =  colorScheme.getSelectedTextColor();
        textColor = colorScheme.getTextColor();
        todayColor = colorScheme.getTodayColor();
        // getShortWeekdays returns eight entries indexed by the Calendar weekday constants, with
        // index 0 unused; copying indices 1..7 drops that slot so index 0 is Sunday, matching
        // getWeekDays.
        shortWeekdayNames = new DateFormatSymbols(locale).getShortWeekdays();
        String[] temp = new String[7];
        System.arraycopy(shortWeekdayNames, 1, temp, 0, temp.length);
        shortWeekdayNames = temp;
        padding = UiDimens.dashLengthMedium;
        // Must come last, since showDate reads the locale, colours, padding and dateSelectionView
        // set above.
        showDate(date);
    }

    private void addDayButtons(RelativeLayout relativeLayout){
        dayButtonRow = new LinearLayout(getContext());
        dayButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        dayButtonRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The grid's left offset; it becomes the first column's left margin so the buttons line up
        // with the grid's day columns.
        final int xOffset = weekView.getxOffset();

        // The buttons need weekView's measured height, so they are built on the first global
        // layout pass; the listener removes itself at once, so later layouts do not add a second
        // set of seven.
        weekView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeOnGlobalLayoutListener(weekView.getViewTreeObserver(), this);
                // Each click handler keeps this list, so a click maps its column to a date without
                // asking the calendar again.
                final List<Date> dates = getWeekDays(calendar);
                todayIndex = -1;
                for (int i = 0; i < 7; i++) {
                    if (DateUtils.isToday(dates.get(i).getTime())) {
                        todayIndex = i;
                    }
                    final ZenlaroCompoundButton button = new ZenlaroCompoundButton(getContext());
                    ViewUtils.setBackgroundDrawable(button, ViewFactory.createSelectionStateDrawable(colorScheme));
                    button.setTag(Integer.valueOf(i));
                    // All operands are ints, so the division truncates before the float store:
                    // width 720, offset 48, padding 8 give (720 - 48 - 16) / 7 = 93.
                    dayWidth = (availableWidth - xOffset - padding*2) / 7;
                    // The padding is taken off the height because the same padding is used as the
                    // top margin below.
                    int height = weekView.getHeight() - padding;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) dayWidth, height);
                    if (i == 0) {
                        params.setMargins(xOffset, padding, 0, 0);
                    } else {
                        params.setMargins(0, padding, 0, 0);
                    }
                    button.setLayoutParams(params);
                    if (i == selectedWeekday - 1) {
                        button.setSelected(true);
                    }
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears every button first, so exactly one stays selected after the
                            // click.
                            for (int j = 0; j < dayButtonRow.getChildCount(); j++) {
                                dayButtonRow.getChildAt(j).setSelected(false);
                            }
                            button.setSelected(true);
                            // Reset all day labels, keeping the today marking
                            for (int j = 0; j < dayLabelRow.getChildCount(); j++) {
                                ((TextView) dayLabelRow.getChildAt(j)).setTextColor(textColor);
                                // The first two branches both clear the background; only the today
                                // column gets its stroke outline and colour back.
                                if (todayIndex<0) {
                                    // Today is not shown, clear all styles
                                    dayLabelRow.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                                } else if (todayIndex != j) {
                                    // Not today, clear background
                                    dayLabelRow.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                                } else {
                                    // Restore today's marking
                                    ShapeDrawable background = ViewStyleHelper.createStrokeDrawable(todayColor, 1.0f);
                                    ViewUtils.setBackgroundDrawable(dayLabelRow.getChildAt(j), background);
                                    ((TextView) dayLabelRow.getChildAt(j)).setTextColor(todayColor);
                                }
                            }
                            // Select specific day
                            int index = dayButtonRow.indexOfChild(button);
                            View dayLabel = dayLabelRow.getChildAt(index);
                            dayLabel.setBackgroundColor(selectedColor);
                            ((TextView)dayLabel).setTextColor(selectedTextColor);
                            Date date = dates.get(index);
                            // Out of range: the markers have already moved, but the calendar,
                            // selection fields and header stay as they were; only the listener
                            // gets the month title.
                            if(isOutOfRange(date)){
                                listener.onTitleChanged(monthFormat.format(date));
                            } else{
                                // The calendar and monthHelper are rebuilt from the clicked date,
                                // so getCurrentlySelectedDate and later week steps start from it.
                                calendar.setTime(date);
                                monthHelper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Calendar.MONDAY);
                                selectedDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                                listener.onSelectionCleared();
                                selectedWeekday = index + 1;
                                int calendarWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                                // Title is the localised week label, the week-of-year number, a
                                // comma and the date in the locale's long format, the same shape
                                // showDate builds.
                                String title = weekLabel + " " + calendarWeek + ", " + SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, locale).format(date);
                                dateSelectionView.setDateText(date, title);
                            }
                        }
                    });
                    dayButtonRow.addView(button);
                }
            }
        });
        // Index 0 puts the buttons first in the RelativeLayout, so weekView, added afterwards,
        // draws over them and receives the touches.
        relativeLayout.addView(dayButtonRow, 0);
    }

    private void addDayLabels(LinearLayout header){
        //Row with Day labels
        dayLabelRow = new LinearLayout(getContext());
        dayLabelRow.setOrientation(LinearLayout.HORIZONTAL);
        int xOffset = weekView.getxOffset();
        // Same truncating formula as the buttons, so labels and buttons keep equal widths.
        float dayWidth = (availableWidth - xOffset - padding*2)/7;
        List<Date> calendarWeek = getWeekDays(calendar);
        for(int i = 0; i<7; i++){
            boolean today = DateUtils.isToday(calendarWeek.get(i).getTime());
            // "d" is the day of month without a leading zero; the label reads as the short weekday
            // name, a space, then that number.
            String day = (String) DateFormat.format("d", calendarWeek.get(i));
            String displayDay = shortWeekdayNames[i] + " " + day;
            TextView dayLabel = new TextView(getContext());
            dayLabel.setSingleLine();
            dayLabel.setSingleLine(true);
            dayLabel.setMaxLines(1);
            dayLabel.setText(displayDay);
            dayLabel.setPadding(3, 0, 3, 0);
            dayLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            ViewStyleHelper.applyTextStyleWithFallback(dayLabel, previousStyle, textColor);
            dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            // A selected day gets the fill even if it is today; the today outline shows only on
            // unselected columns.
            if(i == selectedWeekday - 1){
                dayLabel.setBackgroundColor(selectedColor);
                dayLabel.setTextColor(selectedTextColor);
            } else if(today) {
                ShapeDrawable background = ViewStyleHelper.createStrokeDrawable(todayColor, 1.0f);
                ViewUtils.setBackgroundDrawable(dayLabel,background);
                dayLabel.setTextColor(todayColor);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)dayWidth, LayoutParams.WRAP_CONTENT);
            if(i == 0){
                params.setMargins(xOffset, padding, 0, 0);
            } else {
                params.setMargins(0, padding, 0, 0);
            }
            dayLabel.setLayoutParams(params);
            dayLabelRow.addView(dayLabel);
        }
        // Index 0 places the labels above the grid container inside the vertical overlay
        // container.
        header.addView(dayLabelRow, 0);

    }

    // Returns the seven days of the calendar's week; the calendar is moved back to its date afterwards
    private List<Date> getWeekDays(Calendar calendar) {
        List<Date> dates = new ArrayList<>();
        // Worked example: for a Wednesday, DAY_OF_WEEK is 4; stepping back 4 days reaches the
        // previous Saturday, the seven +1 steps collect Sunday to Saturday, and the last add of 4
        // - 7 = -3 returns to Wednesday, so the list starts on Sunday whatever the calendar's
        // first weekday.
        int daysMinusToday = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DAY_OF_MONTH, -daysMinusToday);
        for(int i = 0; i<7; i++){
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            dates.add(calendar.getTime());
        }
        calendar.add(Calendar.DAY_OF_MONTH, daysMinusToday - 7);
        return dates;
    }

    /**
     * The drawing rect is in the view's own coordinates; offsetting it by the on-screen location
     * makes it comparable with the event's raw screen coordinates.
     */
    private boolean isPointInView(View v, int rawX, int rawY) {
        v.getDrawingRect(drawingRect);
        v.getLocationOnScreen(locationOnScreen);
        drawingRect.offset(locationOnScreen[0], locationOnScreen[1]);
        return drawingRect.contains(rawX, rawY);
    }

    private boolean containsToday(List<Date> dates) {
        //check if this week contains today
        boolean today = false;
        for (Date date : dates) {
            if (DateUtils.isToday(date.getTime())) {
                today = true;
                break;
            }
        }
        return today;
    }

    /**
     * Sets selected day to an available day when the initial selected day is out of limitation
     * range.
     *
     * @param dates of the week to adjust (must have 7 entries)
     */
    private void adjustSelection(List<Date> dates) {
        // Precondition: dates has seven entries and the calendar stands on dates[selectedWeekday -
        // 1], because the calendar is moved by the offset from that day.
        if (!isOutOfRange(dates.get(selectedWeekday - 1))) {
            return;
        }

        // Use a day after the initial selected day
        boolean found = false;
        int offset = 0;
        // Example: Monday (2) and Tuesday out of range, Wednesday in range: i = 1 and i = 2 fail,
        // i = 3 with offset 2 succeeds, so selectedWeekday becomes 4 and the calendar moves two
        // days ahead.
        for (int i = selectedWeekday - 1; i < 7; i++, offset++) {
            if (!isOutOfRange(dates.get(i))) {
                selectedWeekday = i + 1;
                calendar.add(Calendar.DAY_OF_MONTH, offset);
                found = true;
                break;
            }
        }

        if (found) {
            return;
        }

        // Use a day before the initial selected day
        offset = 0;
        // Backward fallback; callers pass the calendar to showDate, which recomputes
        // selectedWeekday from it, so the calendar move decides the selection. If no day is in
        // range, nothing changes.
        for (int i = selectedWeekday - 1; i >= 0; i--, offset++) {
            if (!isOutOfRange(dates.get(i))) {
                selectedWeekday = i;
                calendar.add(Calendar.DAY_OF_MONTH, -offset);
                return;
            }
        }
    }

    /**
     * inJustDecodeBounds reads only the image dimensions without decoding pixels; the value
     * returned is the resource's height.
     */
    private int getWidthOfNextPreviousButtons() {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), com.zenlaro.client.android.app.demo.R.drawable.i61, dimensions);
        return dimensions.outHeight;
    }

    public void refresh() {
        if(dateSelectionView != null){
            dateSelectionView.dismissDialog();
        }
    }

    public void showDate(Date date) {
        // Rebuilds from scratch: every child, including the header, is removed and added again
        // below.
        removeAllViews();
        // A fresh locale calendar each time, so earlier moves of the old instance do not carry
        // over.
        calendar = CalendarUtils.getCalendarForLocale(locale);
        calendar.setTime(date);

        monthHelper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Calendar.MONDAY);
        selectedDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        selectedWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        int calendarWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        weekLabel = ZenlaroClientProxy.getInstance().getLocalizer().strip("calendar-calendarweek");
        String title = weekLabel + " " + calendarWeek + ", " + SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, locale).format(date);
        List<Date> dates = getWeekDays(calendar);
        dateSelectionView.setDateText(date, title);
        addView(dateSelectionView);
        boolean today = containsToday(dates);

        // weekView must exist before addDayButtons and addDayLabels, since both read its offset
        // and the buttons wait on its layout.
        weekView = new CalendarView(getContext(), metrics, availableWidth, this, colorScheme, mode, today, padding, eventSource.getAppointmentProvider(), dates);
        weekView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Buttons exist only after the first layout pass, so this loop finds none before
                // then. It runs for each motion event, clicking the button under the finger and
                // unselecting the rest, and returns false so weekView still handles the event
                // itself.
                for(int i = 0; i< dayButtonRow.getChildCount(); i++){
                    if(isPointInView(dayButtonRow.getChildAt(i), (int) event.getRawX(), (int) event.getRawY())){
                        dayButtonRow.getChildAt(i).performClick();
                    } else {
                        dayButtonRow.getChildAt(i).setSelected(false);
                    }
                }
                return false;
            }

        });
        LinearLayout rootContainer = new LinearLayout(getContext());
        rootContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootContainer.setOrientation(LinearLayout.VERTICAL);

        weekHeader = new InterceptingScrollView(getContext());
        // weekView is set as the header's interceptor, tying the outer scroll view's touch
        // handling to the week grid.
        weekHeader.setInterceptor(weekView);
        HorizontalScrollView calendarOverlayHorizontalContainer = new HorizontalScrollContainer(getContext());
        LinearLayout calendarOverlayContainer = new LinearLayout(getContext());
        calendarOverlayContainer.setOrientation(LinearLayout.VERTICAL);
        calendarOverlayContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        RelativeLayout calendarContainer = new RelativeLayout(getContext());
        calendarContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Buttons go into the container before weekView, giving the under-grid stacking described
        // in addDayButtons.
        addDayButtons(calendarContainer);
        calendarContainer.addView(weekView);
        calendarOverlayContainer.addView(calendarContainer);

        addDayLabels(calendarOverlayContainer);

        calendarOverlayHorizontalContainer.addView(calendarOverlayContainer);
        weekHeader.addView(calendarOverlayHorizontalContainer);
        rootContainer.addView(weekHeader);
        addView(rootContainer);

        // Without touch interaction the view itself takes focus, so the D-pad can step weeks.
        if(!interactive){
            calendarOverlayHorizontalContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            weekHeader.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);

            this.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    int action = event.getAction();
                    int keyC = event.getKeyCode();

                    // Only ACTION_DOWN steps, so a key press and its release do not step twice.
                    if (action == KeyEvent.ACTION_DOWN) {
                        if(keyC == KeyEvent.KEYCODE_DPAD_LEFT){
                            onPreviousClicked(v);
                            return true;
                        }

                        else if (keyC == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            onNextClicked(v);
                            return true;
                        }
                    }
                    return false;
                }

            });

        }
        invalidate();
    }


    public void showNextWeek(){
        int currentMonth = calendar.get(Calendar.MONTH);
        // Example: Wednesday (4) adds 8 - 4 = 4 days to reach next Sunday, which alone is checked
        // against the range.
        calendar.add(Calendar.DAY_OF_MONTH, 8 - selectedWeekday);

        if(isOutOfRange(calendar.getTime())){
            calendar.add(Calendar.DAY_OF_MONTH, -(8 - selectedWeekday));
            Date current = calendar.getTime();
            String title = monthFormat.format(current);
            listener.onTitleChanged(title);
        } else {
            // Adding 4 - 1 = 3 from that Sunday lands on next week's Wednesday, seven days after
            // the start.
            calendar.add(Calendar.DAY_OF_MONTH, selectedWeekday - 1);
            if(calendar.get(Calendar.MONTH) > currentMonth){
                monthHelper.nextMonth();
            }
            List<Date> dates = getWeekDays(calendar);
            // The new week's selected day may still be out of range; adjustSelection moves the
            // calendar to a usable day before showDate.
            adjustSelection(dates);
            showDate(calendar.getTime());
            listener.onSelectionCleared();

        }

    }

    public void showPreviousWeek(){
        int currentMonth = calendar.get(Calendar.MONTH);
        // Example: Wednesday (4) goes back 4 days to the previous Saturday, the last day of the
        // previous week and the only day checked.
        calendar.add(Calendar.DAY_OF_MONTH, -selectedWeekday);

        if(isOutOfRange(calendar.getTime())){
            calendar.add(Calendar.DAY_OF_MONTH, selectedWeekday);
            Date current = calendar.getTime();
            String title = monthFormat.format(current);
            listener.onTitleChanged(title);
        } else {
            // From that Saturday, -7 + 4 = -3 lands on the previous week's Wednesday, seven days
            // before the start.
            calendar.add(Calendar.DAY_OF_MONTH, -7 + selectedWeekday);
            if(calendar.get(Calendar.MONTH) < currentMonth){
                monthHelper.previousMonth();
            }
            List<Date> dates = getWeekDays(calendar);
            adjustSelection(dates);
            showDate(calendar.getTime());
            listener.onSelectionCleared();
        }
    }

    @Override
    public void onMonthSelected(int position) {
        listener.onMonthSelected(position);
    }

    @Override
    public void onNextClicked(View v) {
        KeyboardHelper.hideKeyboard(v);
        showNextWeek();
    }

    @Override
    public void onDaySelected(int position) {
        listener.onDaySelected(position);
    }

    @Override
    public void onPreviousClicked(View v) {
        KeyboardHelper.hideKeyboard(v);
        showPreviousWeek();
    }

    @Override
    public void onDateSelected(Date date) {
        // A picked date out of range only updates the title, formatted with dayFormat; otherwise
        // the whole view is rebuilt on it.
        if (isOutOfRange(date)) {
            listener.onTitleChanged(dayFormat.format(date));
        } else {
            showDate(date);
            listener.onSelectionCleared();
        }
    }

    public int getCurrentTimeYOffset(){
        return weekView.getCurrentTimeYOffset();
    }

    @Override
    public Date getCurrentlySelectedDate() {
        // Composed from monthHelper's year and month plus selectedDayOfMonth, which showDate and
        // day clicks update together; getCurrentlySelectedDay builds the same value.
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.set(Calendar.YEAR, monthHelper.getYear());
        calendar.set(Calendar.MONTH, monthHelper.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
        return calendar.getTime();
    }

    public Date getCurrentlySelectedDay() {
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.set(Calendar.YEAR, monthHelper.getYear());
        calendar.set(Calendar.MONTH, monthHelper.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, selectedDayOfMonth);
        return calendar.getTime();
    }

    @Override
    protected void updateView(boolean notify) {
        // With notify set, an out-of-range selected day only pushes a day-formatted title; nothing
        // is redrawn here.
        Date date = getCurrentlySelectedDay();
        if(notify && isOutOfRange(date)){
            listener.onTitleChanged(dayFormat.format(date));
        }
    }
}
