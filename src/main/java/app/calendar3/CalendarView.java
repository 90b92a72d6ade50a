/*
 * Draws one week as a time grid: an hour-label column on the left, seven day columns, an optional
 * all-day band at the top, an optional current-time line, and one AppointmentCellView rectangle
 * per appointment. The constructor does all measuring. It first checks the week for all-day
 * appointments, then layoutDays calls layoutDay for each date. layoutDay loads that date's all-day
 * list and appointment grid into shared fields (dayEvents, cells, rowCount, dayX), and
 * layoutEvents turns them into cell rectangles while widening the firstHour–lastHour window and
 * the row count in height. onDraw later walks those rows for lines and labels, onLayout derives
 * the current-time offset, and touches go to the cells, resetting every other selection.
 */
package app.calendar3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.calendar2.Appointment;
import app.calendar2.AppointmentProvider;
import app.core2.ZenlaroClientProxy;
import app.model2.Canvas2;
import app.model2.Color2;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.DateUtils2;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import calendar.CalendarUtils;
import calendar.SelectionListener;
import calendar2.AppointmentCellView;
import calendar2.InterceptingScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The appointment cells are not added as child views here; this view draws them and passes them
 * touch events by calling their methods directly, and the suppressed lint check covers those
 * direct calls.
 */
@SuppressLint("WrongCall")
public class CalendarView extends View implements AppointmentCellView.SelectionListener, InterceptingScrollView.TouchInterceptor {

    // HEIGHT (rows, four rows per hour)
    private static final int HEIGHT_DEFAULT = 101;
    /**
     * Rows per hour. Every row is hourHeight pixels tall, so one hour is four rows.
     */
    private static final int HEIGHT_1H = 4;
    /**
     * Also four rows. It is the rows-per-hour factor when times become pixels, and it is the
     * height of the all-day band at the top.
     */
    private static final int HEIGHT_DIVIDER = 4;
    /**
     * One extra row added only to the pixel height of the view, not to the row count that onDraw
     * walks.
     */
    private static final int HEIGHT_BUFFER = 1;

    // HOUR
    private static final int HOUR_12H = 11;
    /**
     * The visible window starts at 8 to 18. layoutEvents only ever moves firstHour down and
     * lastHour up, to fit the current hour and the appointment times.
     */
    private static final int HOUR_12H_INITIAL = 8;
    private static final int HOUR_12H_END = 18;

    // LAYOUT
    private static final int PADDING = 6;
    private static final int PADDING_BETWEEN_DAYS = 3;

    // APPOINTMENT
    private static final int MIN_WIDTH = 200;
    private static final float CORNER_RADIUS = 10;

    // BOUNDS
    private final Paint textPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint minorLinePaint = new Paint();
    private final Paint currentTimePaint = new Paint();
    private final DisplayMetrics metrics;
    /**
     * Holds the same cells as cellViews. handleTouch walks this list, while drawing, resetting and
     * onTouchEvent walk cellViews.
     */
    private final List<InterceptingScrollView.TouchInterceptor> eventViews = new ArrayList<>();
    private final SelectionListener listener;

    private final int timeColumnWidth;
    private final int startHour = HOUR_12H;
    private final Canvas2 theme;
    private final boolean showCurrentTime;
    /**
     * A row count, not pixels. It starts at HEIGHT_DEFAULT, is cut to the default window in the
     * constructor, grows in layoutEvents and bounds the row loop in onDraw.
     */
    private int height = HEIGHT_DEFAULT;

    private final float padding;

    // VALUES
    private Size2 measuredSize;
    private float dayWidth;
    private float gap;
    /**
     * Pixel height of one quarter-hour row (scaledDensity * 11), set in the constructor.
     */
    private float hourHeight;

    /**
     * Number of appointment columns in the current day's grid (cells.length); each column gets an
     * equal share of dayWidth.
     */
    private int rowCount;
    private int strokeWidth;
    private int firstDayOfWeek = Calendar.SUNDAY;
    private Locale locale;
    /**
     * Appointment grid of the day being laid out. Each inner array is one column of side-by-side
     * appointments.
     */
    private Appointment[][] cells;
    private AppointmentProvider eventProvider;
    List<Appointment> dayEvents = new ArrayList<>();
    private final List<AppointmentCellView> cellViews = new ArrayList<>();

    /**
     * Top hour of the grid. Every cell rectangle and every hour label is an offset from it.
     */
    private int firstHour = HOUR_12H_INITIAL;
    private int lastHour = HOUR_12H_END;
    private float dividerWidth = 0f;

    /**
     * These control the day we are placing the events.
     */
    private int dayX = 0;

    private RectF textBounds = new RectF();
    /**
     * Pixel offset of the current-time line below padding, computed in onLayout; it is 0 until
     * then.
     */
    private int currentTimeY = 0;

    /**
     * Set in the constructor before layout. When true, the first four rows are the all-day band,
     * and every timed cell and hour label moves down one hour block.
     */
    private boolean hasAllDay = false;
    /**
     * Day column whose two border lines drawGrid paints in the today color; -1 highlights none.
     */
    private int selectedDay = -1;

    /**
     * The size is computed twice: once from the default window, then again after layout, because
     * layoutDays can add rows and a week without all-day appointments drops the band. Example: 101
     * - 8*4 - (24 - 18)*4 = 45 rows before layout.
     */
    public CalendarView(Context context, DisplayMetrics metrics, int width, SelectionListener listener, Canvas2 theme, byte theme2, boolean showCurrentTime, int padding, AppointmentProvider eventProvider, List<Date> weekDates) {
        super(context);

        this.metrics = metrics;
        this.listener = listener;
        this.theme = theme;
        this.showCurrentTime = showCurrentTime;

        // DIVIDERS
        dividerWidth = DisplayUtils.dpToPx(1);

        // SET REALISTIC HEIGHTS
        height = height - firstHour * HEIGHT_1H - (24 - lastHour) * HEIGHT_1H;

        // VALUES
        this.padding = padding;

        this.eventProvider = eventProvider;

        // Content width excludes the padding on both sides.
        final int newWidth = (int) (width - 2F * this.padding);

        gap = this.padding / PADDING_BETWEEN_DAYS;
        locale = Locale.getDefault();
        // Reads locale for 12-hour labels, so it must follow the locale assignment.
        timeColumnWidth = getWidestTimeTextWidth();
        // The division is on ints, so the remainder is dropped before the float assignment; e.g.
        // 700 - 70 = 630 gives 90 per day.
        dayWidth = (newWidth - timeColumnWidth) / 7;

        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);

        // HEIGHT OF ONE ROW
        hourHeight = (metrics.scaledDensity * 11);

        // This local shadows the row-count field: it holds pixels, while the field stays in rows.
        int height = (int) (this.height * hourHeight);

        // SIZE
        measuredSize = new Size2(newWidth, height);
        setLayoutParams(new ViewGroup.LayoutParams(newWidth, height));

        final int lineColor = theme.getSpanR();
        final int circleColor = theme.getAnchorP();
        final Typeface typeface = ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT);

        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(dividerWidth);

        minorLinePaint.setColor(circleColor);
        minorLinePaint.setStrokeWidth(1);

        currentTimePaint.setColor(theme.getTodayColor());
        currentTimePaint.setStrokeWidth(strokeWidth);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(typeface);
        textPaint.setColor(theme.getTextColor());
        textPaint.setTextSize(metrics.scaledDensity * 10);

        Calendar calendar = CalendarUtils.getCalendarForLocale(Locale.getDefault());

        // CHECK IS THERE ANY ALL DAY EVENTS THEN MEASURE
        for(int index = 0; index < 7; index++) {
            if(hasAllDay) {
                break;
            } else {
                calendar.setTime(weekDates.get(index));
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                final int month = calendar.get(Calendar.MONTH);
                final int year = calendar.get(Calendar.YEAR);
                final Appointment allDayAppointments[] = eventProvider.getDayAppointments(year, month, day);
                hasAllDay = allDayAppointments.length > 0;
            }
        }

        layoutDays(eventProvider, weekDates, calendar);

        // IF NO ALL DAY EVENTS, DECREASE VIEW SIZE AND REST
        if(!hasAllDay) {
            this.height -= HEIGHT_DIVIDER;
        }

        // SIZE
        height = (int) ((this.height + HEIGHT_BUFFER) * hourHeight);
        measuredSize = new Size2(newWidth, height);
        setLayoutParams(new ViewGroup.LayoutParams(newWidth, height));
    }

    /**
     * Loads one date into the shared fields that layoutEvents reads, so for each date the two must
     * run in this order.
     */
    private void layoutDay(AppointmentProvider eventProvider, List<Date> weekDates, Calendar calendar, int index) {
        dayEvents.clear();

        // dayEvents holds only the day being laid out.
        calendar.setTime(weekDates.get(index));
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);

        // DAY X POSITION
        dayX = timeColumnWidth + (int) dayWidth * index;

        // IS DAY APPOINTMENTS
        final Appointment[] unsortedEvents = this.eventProvider.getAppointments(year, month, day);

        for(Appointment calendarEvent : unsortedEvents) {
            if(calendarEvent.isAllDay()) {
                dayEvents.add(calendarEvent);
            }
        }

        // MULTIPLE APPOINTMENT DAYS
        cells = eventProvider.getWeekGrid(year, month, day);
        rowCount = cells.length;

        layoutEvents();
    }

    /**
     * Starting at the day that holds the week's earliest start means the first layoutEvents call
     * already lowers firstHour to that hour. The remaining days are then placed against that same
     * firstHour, and the earlier days are laid out afterwards in reverse.
     */
    private void layoutDays(AppointmentProvider eventProvider, List<Date> weekDates, Calendar calendar) {
        // CHECK FOR EARLIEST EVENT TIME
        int earliestDay = findEarliestDayIndex(eventProvider, weekDates, calendar, 24,0);

        // FROM EARLIEST EVENT TIME
        int index;
        for(index = earliestDay; index < 7; index++) {
            layoutDay(eventProvider, weekDates , calendar, index);
        }

        // PREVIOUS DAYS
        for(index = earliestDay - 1; index >= 0; index--) {
            layoutDay(eventProvider, weekDates , calendar, index);
        }
    }

    /**
     * Builds AppointmentCellView rectangles, in view pixels, for the current day's dayEvents and
     * cells, widening the hour window and the row count as it goes.
     */
    private void layoutEvents() {
        final int eventSize = dayEvents.size();
        // Example: dayWidth 90, gap 2 and two grid columns give (90 - 3*2) / 2 = 42 px per column.
        // With zero columns or zero all-day events the float division is non-finite, but the loops
        // that use the value then do not run.
        final float eventCellWidth = (dayWidth - (rowCount + 1) * gap) / rowCount;
        final float allDayCellWidth = (dayWidth - (eventSize + 1) * gap) / eventSize;

        // APPOINTMENTS BY ROW
        for (int index = 0; index < dayEvents.size(); index++) {
            Appointment appointment = dayEvents.get(index);

            // All-day cells sit in rows 1 to 3 of the top band, side by side, each stretched over
            // getDaySpan days plus the gaps between them.
            final float x = (dayX) + (allDayCellWidth * index) + gap * (index + 1);
            final float y = padding + hourHeight; // from top
            final float right = x + allDayCellWidth * appointment.getDaySpan() + gap * (appointment.getDaySpan() - 1);
            final Rect rect = new Rect((int) x, (int) y, (int) right, (int) (padding + hourHeight * 3));

            AppointmentCellView cell = new AppointmentCellView(getContext(), this.metrics, rect, appointment, theme);
            cell.setCalendarCellDayListener(this);
            cell.setBackgroundColor(Color.RED);

            eventViews.add(cell);
            cellViews.add(cell);
        }

        // GET CURRENT DEVICE HOUR
        int currentTime = CalendarUtils.getCalendarForLocale(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
        if(currentTime < firstHour) {
            height += (firstHour - currentTime) * HEIGHT_1H;
            firstHour = currentTime;
        } else if(currentTime >= lastHour) {
            final int currentHour = currentTime;
            currentTime++;
            height += (currentHour - lastHour + 1) * HEIGHT_1H;
            lastHour = currentTime;
        }

        // Lower firstHour to this day's earliest start before any cell is placed.
        for(Appointment[] row : cells) {
            for(Appointment appointment : row) {
                if(appointment.getStartHour() < firstHour) {
                    // Each hour moved up adds four rows; e.g. firstHour 8 and a 6:00 start add 8
                    // rows.
                    height += (firstHour - appointment.getStartHour()) * HEIGHT_1H;
                    firstHour = appointment.getStartHour();
                }
            }
        }

        // APPOINTMENTS BY CELL
        for(int x = 0; x < rowCount; x++) {
            Appointment[] events = cells[x];

            for(Appointment appointment : events) {
                final int initialHour = appointment.getStartHour();
                final int initialHour2 = appointment.getStartHour();
                int initialHour3 = appointment.getStartMinute();
                // Start minute as pixels: 30 minutes is half of four rows, e.g. 2 * 22 = 44 px at
                // 22 px per row.
                int initialSplitTime = (int) ((initialHour3 / 60f) * HEIGHT_DIVIDER * hourHeight);
                final int initialHour4;

                // EXTEND THE VIEW UPWARDS IF THE APPOINTMENT STARTS EARLIER
                if(initialHour < firstHour) {
                    height += (firstHour - initialHour) * HEIGHT_1H;
                    firstHour = initialHour;
                    initialHour4 = 0;
                } else {
                    // Start hour as an offset from firstHour; each unit is HEIGHT_DIVIDER rows.
                    initialHour4 = initialHour - firstHour;
                }

                int finalHour = appointment.getEndHour();
                int finalHour2 = appointment.getEndMinute();
                // An end of 00:00 after any start other than 00:00 means the appointment runs to
                // midnight, so it ends at hour 24 (e.g. 22:00 to 00:00).
                if(finalHour == 0 && finalHour2 == 0 && (initialHour2 != 0 || (initialHour2 == 0 && initialHour3 != 0))) {
                    finalHour = 24;
                }

                // Grows the window so the end hour lies inside the grid; e.g. end 19 with lastHour
                // 18 adds 8 rows and sets lastHour to 20.
                if (finalHour >= lastHour) {
                    height += (finalHour - lastHour + 1) * HEIGHT_1H;
                    lastHour = finalHour + 1;
                }
                // From here on, finalHour is an offset from firstHour, like initialHour4.
                finalHour -= firstHour;

                int endSplitTime = (int) ((finalHour2 / 60f) * HEIGHT_DIVIDER * hourHeight);

                // THIRTY MINUTES
                if(appointment.getFraction() <= 0.5) {
                    if (initialHour3 >= 30) {
                        if(initialHour4 == finalHour) {
                            finalHour += 1;
                        }
                        initialHour3 -= 30;
                    } else {
                        initialHour3 += 30;
                    }

                    endSplitTime = (int) ((initialHour3 / 60f) * HEIGHT_DIVIDER * hourHeight);
                }

                // CALCULATE HEIGHT AND ADD SPACE FOR DAY APPOINTMENT
                float initialHeight = 0;
                // With an all-day band, every timed cell is pushed down one hour block (four
                // rows).
                if(hasAllDay) {
                    initialHeight = HEIGHT_DIVIDER * hourHeight;
                }
                final float x1 = (dayX) + (eventCellWidth * x) + gap * (x + 1);
                // Example: padding 6, 22 px rows, firstHour 8, a 9:30 start and no all-day band
                // give 6 + 1*4*22 + 44 = 138.
                final float y1 = padding + (initialHeight + (initialHour4 * HEIGHT_DIVIDER * hourHeight)) + initialSplitTime; // from top + the hour height
                final float x2 = x1 + eventCellWidth * appointment.getDaySpan() + gap * (appointment.getDaySpan() - 1);
                // Built like y1 from the end offset and endSplitTime, except that the hour part is
                // truncated to int before the minutes are added.
                final float y2 = padding + ((int) (initialHeight + (finalHour * HEIGHT_DIVIDER * hourHeight))) + endSplitTime; // from top
                final Rect rect = new Rect((int) x1, (int)  y1, (int) x2, (int) y2);

                // Timed cells keep their default background, unlike the red all-day cells above.
                AppointmentCellView cell = new AppointmentCellView(getContext(), this.metrics, rect, appointment, theme);
                cell.setCalendarCellDayListener(this);
                eventViews.add(cell);
                cellViews.add(cell);
            }
        }
    }

    /**
     * Draw each of the events
     * @param canvas the canvas to draw to
     */
    private void drawEvents(Canvas canvas) {
        // Drawn in insertion order, so cells added later paint over earlier ones where they
        // overlap.
        for (AppointmentCellView cell : cellViews) {
            cell.draw(canvas);
        }
    }

    /**
     * Eight vertical lines bound the seven day columns. Line i is the left edge of day i, so a
     * selected day colours lines selectedDay and selectedDay + 1.
     */
    private void drawGrid(Canvas canvas, int cellWidth) {
        for (int column = 0; column < 8; column++) {
            Paint paint = new Paint();
            paint.setColor(theme.getSpanR());
            paint.setStrokeWidth(dividerWidth/2);

            if(selectedDay >= 0) {
                if(column == selectedDay ||  column == selectedDay + 1) {
                    paint.setColor(theme.getTodayColor());
                }
            }

            canvas.drawLine(timeColumnWidth + (column * cellWidth), this.padding,
                    timeColumnWidth + (column * cellWidth), getHeight(), paint);
        }
    }

    /**
     * Measures a leading space plus the label of each hour 0 to 23 in the current 12- or 24-hour
     * format, keeps the widest, then scales it by density.
     */
    private int getWidestTimeTextWidth() {
        int width = 0;
        for (int hour = 0; hour < 24; hour++) {
            String sTime;
            if (!DateUtils2.is24Hour(getContext())) {
                sTime = DateUtils2.formatTime(getContext(), String.valueOf(hour), "H", locale);
            } else {
                sTime = String.valueOf(hour) + ":00";
            }

            sTime = " " + sTime;

            final float w = textPaint.measureText(sTime);
            if (w > width) {
                width = (int) w;
            }
        }
        // Two dp are added as a margin.
        return (int) (width * metrics.density) + (int) DisplayUtils.dpToPx(2);
    }

    /**
     * Returns the first date index (0 to 6) whose grid holds the smallest start hour below
     * earliest. The strict comparison keeps the earlier day on ties, and earliestDay comes back
     * unchanged when nothing starts before earliest.
     */
    private int findEarliestDayIndex(AppointmentProvider eventProvider, List<Date> weekDates, Calendar calendar, int earliest, int earliestDay) {
        for (int index = 0; index < 7; index++) {
            calendar.setTime(weekDates.get(index));
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int month = calendar.get(Calendar.MONTH);
            final int year = calendar.get(Calendar.YEAR);

            final Appointment[][] events = eventProvider.getWeekGrid(year, month, day);

            for (int x = 0; x < events.length; x++) {
                Appointment[] appointments = events[x];

                for(Appointment appointment : appointments) {
                    final int hour = appointment.getStartHour();

                    if (hour < earliest) {
                        earliest = hour;
                        earliestDay = index;
                    }
                }
            }
        }

        return earliestDay;
    }

    /**
     * The first cell that consumes the event becomes the selection: every cell with a different
     * appointment id is reset and the view redraws. Returns false when no cell takes the event.
     */
    @Override
    public boolean handleTouch(MotionEvent event) {
        for (InterceptingScrollView.TouchInterceptor eventView : eventViews) {
            if (eventView.handleTouch(event)) {
                final int id = ((AppointmentCellView) eventView).getAppointmentId();
                // RESET OTHERS
                for (AppointmentCellView cellView : cellViews) {
                    if(id != cellView.getAppointmentId()) {
                        cellView.reset();
                    }
                }
                invalidate();
                return true;
            }
        }

        return false;
    }

    /**
     * Routes a cell's selection to the month or the day callback of the listener passed to the
     * constructor.
     */
    @Override
    public void onAppointmentSelected(int id, boolean month) {
        if(month) {
            listener.onMonthSelected(id);
        } else {
            listener.onDaySelected(id);
        }
    }

    /**
     * Set only by onLayout with showCurrentTime on; otherwise it stays 0.
     */
    public int getCurrentTimeYOffset() {
        return currentTimeY;
    }

    /**
     * Left x of the first day column, equal to the time column width.
     */
    public int getxOffset() {
        return timeColumnWidth;
    }

    /**
     * Walks the rows of height. Every fourth row draws a full hour line with its label, even rows
     * in between draw a half-hour line that starts padding pixels inside the time column, and odd
     * rows draw a quarter line. Minor lines inside the all-day band are skipped.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Ascent is negative, so subtracting half of it lowers the baseline and centres each label
        // on its line.
        float centerDelta = (textPaint.getFontMetrics().ascent / 2);
        int hour = 0;

        // DRAW LINES AND LABEL
        for(int index = 0; index < height; index++) {
            if(index == 0 || index % HEIGHT_DIVIDER == 0) {

                // THE LAST LINE GETS ITS LABEL AFTER THE LOOP
                if(index != height - 1) {
                    if(index == 0 && hasAllDay) {
                        textBounds.set(0, 0, timeColumnWidth, 0);
                        final String timeText = ZenlaroClientProxy.getInstance().getLocalizer().strip("calendar-day");
                        final float textWidth = textPaint.measureText(timeText);
                        // LABEL
                        canvas.drawText(timeText, (textBounds.width() - textWidth) - DisplayUtils.dpToPx(2), (padding + (index * hourHeight)) - centerDelta, textPaint);
                    } else {
                        if(!hasAllDay) {
                            // Row index to hour: e.g. with firstHour 8, row 8 gives 10; with an
                            // all-day band the first block is the band, so row 8 gives 9.
                            hour = (firstHour * HEIGHT_DIVIDER + index) / HEIGHT_DIVIDER;
                        } else {
                            hour = (firstHour * HEIGHT_DIVIDER + index - HEIGHT_DIVIDER) / HEIGHT_DIVIDER;
                        }
                        String timeText;
                        if(!DateUtils2.is24Hour(getContext())) {
                            timeText = " " + DateUtils2.formatTime(getContext(), String.valueOf(hour), "H", locale);
                        } else {
                            timeText = " " + String.valueOf(hour) + ":00";
                        }
                        textBounds.set(0, 0, timeColumnWidth, 0);
                        final float textWidth = textPaint.measureText(timeText);

                        // LABEL
                        canvas.drawText(timeText, (textBounds.width() - textWidth) - DisplayUtils.dpToPx(2), (padding + (index * hourHeight)) - centerDelta, textPaint);
                    }
                }

                // LINE
                float adjustedSI = index;

                canvas.drawLine(timeColumnWidth, padding + (adjustedSI * hourHeight), getWidth(), padding + (adjustedSI * hourHeight), linePaint);
            } else if(index % 2 == 0) { // HALF HOURS
                if(index > HEIGHT_DIVIDER || !hasAllDay) {
                    canvas.drawLine((timeColumnWidth - padding), padding + (index * hourHeight), getWidth(), padding + (index * hourHeight), minorLinePaint);
                }
            } else {
                if(index > HEIGHT_DIVIDER || !hasAllDay) {
                    canvas.drawLine(timeColumnWidth, padding + (index * hourHeight), getWidth(), padding + (index * hourHeight), minorLinePaint);
                }
            }
        }

        // END HOURS
        hour++;
        // hour holds the last label drawn in the loop. The next hour labels the final row, with 24
        // wrapping to 0.
        int nexHour = hour == 24 ? 0: hour;
        nexHour = nexHour > 24 ? 1 : nexHour;
        String timeText;
        if(!DateUtils2.is24Hour(getContext())) {
            timeText = DateUtils2.formatTime(getContext(), String.valueOf(nexHour), "H", locale);
        } else {
            timeText = nexHour + ":00";
        }

        textBounds.set(0, 0, timeColumnWidth, 0);
        final float textWidth1 = textPaint.measureText(timeText);

        // LABEL
        canvas.drawText(timeText, (textBounds.width() - textWidth1) - DisplayUtils.dpToPx(2),(padding + ((height - HEIGHT_BUFFER) * hourHeight)) - centerDelta, textPaint);

        // CURRENT TIME
        if (showCurrentTime) {
            // LINE
            canvas.drawLine(timeColumnWidth, padding + currentTimeY, getWidth(), padding + currentTimeY, currentTimePaint);
        }

        // draw grid
        int columnWidth = (getWidth() - timeColumnWidth) / 7;
        // The grid comes before the cells, so appointments paint over the lines.
        drawGrid(canvas, columnWidth);

        // draw the events for each day
        drawEvents(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputed from the device clock on every layout pass.
        if(showCurrentTime) {
            boolean noDayEvents = !hasAllDay;

            // current hour and minute
            Calendar cal = CalendarUtils.getCalendarForLocale(Locale.getDefault());

            int currTimeIndex = cal.get(Calendar.MINUTE);
            // Minutes since the first hour, minus one hour when there is no all-day band. The
            // extra hour block added below cancels that.
            currTimeIndex += (((cal.get(Calendar.HOUR_OF_DAY) - firstHour - (noDayEvents ? 1 : 0)) * 60));

            // Example: firstHour 8 at 10:30 with no all-day band gives index 30 + 60 = 90, so y =
            // 4 rows + 4 rows * 1.5 = 10 rows, i.e. 2.5 hours below 8:00.
            currentTimeY = (int) ((hourHeight * HEIGHT_DIVIDER) + (hourHeight * HEIGHT_DIVIDER) * (currTimeIndex / 60.0));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and reports the size fixed in the constructor.
        setMeasuredDimension(measuredSize.getWidth(), measuredSize.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hands the event to the cells in order; the first one that consumes it ends the loop.
        for (AppointmentCellView cell : cellViews) {
            if(cell.onTouchEvent(event)) {

                return true;
            }
        }
        return false;
    }


}
