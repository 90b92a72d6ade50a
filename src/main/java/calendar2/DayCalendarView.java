/*
 * Draws a one-day timeline: a time column of hour labels, a horizontal line every quarter hour, an
 * optional current-time line, and one AppointmentCellView per appointment. The cells are drawn
 * onto this view's canvas instead of being added as children. The constructor fixes the column
 * width and the view size. All-day appointments go in a header band at the top, and timed
 * appointments come from the grouped array, one column per group. layoutCells widens the visible
 * hour range to the current hour and to every appointment's start and end. onTouchEvent lets each
 * cell record a press, and handleTouch asks the cells in turn to accept a tap, then deselects the
 * others. Cell selections are forwarded to the calendar SelectionListener.
 */
package calendar2;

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
import app.core2.ZenlaroClientProxy;
import app.model2.Canvas2;
import app.model2.Color2;
import app.text2.TextCodec;
import app.ui.helpers.DateUtils2;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;

import calendar.CalendarUtils;
import calendar.SelectionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("WrongCall")
public class DayCalendarView extends View implements AppointmentCellView.SelectionListener, InterceptingScrollView.TouchInterceptor {

	private final float textSizeDp = 10;

	private final int lineThickness = 3;

	/**
	 * Width in px of one appointment column, chosen in the constructor from the view type and the
	 * column count.
	 */
	private int columnWidth;

	private final int minColumnWidth = 200;

	private final float padding;

	private final int gridPadding = 6;

	/**
	 * Height of one quarter-hour row: hourSpan times scaledDensity, so one hour spans 44 sp. At
	 * scaledDensity 2 a row is 22 px and an hour is 88 px.
	 */
	private final float rowHeight;

	private final int timeColumnWidth;

	private final Paint textPaint = new Paint();

	private final Paint hourLinePaint = new Paint();

	private final Paint halfLinePaint = new Paint();

	private final Paint currentTimePaint = new Paint();

	private final Canvas2 theme;

	private final int currentTimeStroke;

	private final DisplayMetrics displayMetrics;

	private Size2 dimensions;

	/**
	 * Holds the same cells as cellViews, in the same order; handleTouch relies on every entry
	 * being an AppointmentCellView.
	 */
	private final List<InterceptingScrollView.TouchInterceptor> touchTargets = new ArrayList<InterceptingScrollView.TouchInterceptor>();

	/**
	 * One inner array per column of timed appointments; group i is laid out in column i.
	 */
	private Appointment[][] groupedAppointments;
	private final int hourSpan = 11;
	/**
	 * Quarter-hour rows to draw. The constructor trims the starting 101 to 45 for the default
	 * 8-to-18 range: four header rows, 40 hour rows and a closing row. layoutCells adds rows, and
	 * four are removed when there is no header.
	 */
	private int rowCount = 25 * 4 + 1;
	private int columnCount = 1;
	List<Appointment> appointments = new ArrayList<Appointment>();
	private final List<AppointmentCellView> cellViews = new ArrayList<AppointmentCellView>();

	private int visibleStartHour = 8;
	private int visibleEndHour = 18;
	private RectF textBounds = new RectF();
	private Locale locale;
	private final boolean showCurrentTime;
	/**
	 * Set in onLayout when showCurrentTime is true and read by onDraw; it stays 0 otherwise.
	 */
	private int currentTimeYOffset = 0;
	private final SelectionListener appointmentActions;

	public DayCalendarView(Context context, DisplayMetrics displayMetrics, int width,
			Appointment[] appointmentsParam, SelectionListener appointmentActions, Canvas2 theme, byte type,
			boolean showCurrentTime, Appointment[][] appointments) {
		super(context);

		this.displayMetrics = displayMetrics;

		this.appointmentActions = appointmentActions;
		this.theme = theme;
		this.showCurrentTime = showCurrentTime;
		this.groupedAppointments = appointments;

		this.locale = Locale.getDefault();
		rowCount -= visibleStartHour * 4 + (24 - visibleEndHour) * 4;

		timeColumnWidth = getWidestTimeTextWidth();

		// Only all-day entries are kept from appointmentsParam; timed appointments come from the
		// grouped array instead.
		for (Appointment appointment : appointmentsParam) {

			if (appointment.isAllDay()) {
				this.appointments.add(appointment);
			}
		}

		// Two or more all-day appointments set the column count; otherwise there is one column per
		// group.
		if (this.appointments.size() > columnCount) {
			columnCount = this.appointments.size();

		} else {
			columnCount = groupedAppointments.length;
		}

		padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gridPadding, this.displayMetrics);
		currentTimeStroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineThickness,
				this.displayMetrics);

		rowHeight = this.displayMetrics.scaledDensity * (float) hourSpan;
		int contentWidth = (int) (width - padding * 2);
		int viewWidth;

		// Type 2 gives every column a fixed 200 dp and widens the view past the screen if needed.
		// Example: padding 12 px, time column 100 px, columns 400 px, 3 groups. The minimum is 100
		// + 1200 + 48 = 1348 px, which beats a content width of 1056 px.
		if (type == 2) {
			columnWidth = (int) DisplayUtils.dpToPx(minColumnWidth);
			int minimumWidth = columnWidth;

			viewWidth = (int) ((int) (contentWidth - DayCalendarView.this.timeColumnWidth - (2 * padding))
					+ DayCalendarView.this.timeColumnWidth + (2 * padding));
			minimumWidth = DayCalendarView.this.timeColumnWidth + (columnCount * minimumWidth)
					+ (int) ((columnCount + 1) * padding);

			if (minimumWidth >= viewWidth) {
				viewWidth = minimumWidth;
			}
		} else {
			if (columnCount > 1) {

				// Half the remaining width, so two columns fill the content width and any further
				// column makes the view wider.
				columnWidth = (contentWidth - DayCalendarView.this.timeColumnWidth) / 2;
				viewWidth = DayCalendarView.this.timeColumnWidth + (columnCount * columnWidth)
						+ (int) ((columnCount + 1) * padding);
			} else {

				columnWidth = (int) (contentWidth - DayCalendarView.this.timeColumnWidth - (2 * padding));
				viewWidth = (int) (DayCalendarView.this.timeColumnWidth + columnWidth + (2 * padding));
			}
		}

		// Provisional size; it is recomputed below once layoutCells has settled rowCount.
		int viewHeight = (int) (rowCount * rowHeight);
		dimensions = new Size2(viewWidth, viewHeight);
		setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));

		int linesColor = this.theme.getSpanR();
		int linesColorRgb = this.theme.getAnchorP();
		int smallLineColor = Color.argb(128, Color.red(linesColorRgb), Color.green(linesColorRgb),
				Color.blue(linesColorRgb));

		Typeface style = ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT);

		hourLinePaint.setColor(linesColor);
		hourLinePaint.setStrokeWidth(0);

		halfLinePaint.setColor(smallLineColor);
		halfLinePaint.setStrokeWidth(0);

		currentTimePaint.setColor(this.theme.getTodayColor());
		currentTimePaint.setStrokeWidth(currentTimeStroke);

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTypeface(style);
		textPaint.setTextSize(this.displayMetrics.scaledDensity * textSizeDp);
		textPaint.setColor(this.theme.getTextColor());

		layoutCells();

		// without all-day appointments the header row is not needed
		if (DayCalendarView.this.appointments.size() == 0) {
			rowCount -= 4;
		}

		viewHeight = (int) ((rowCount + 1) * rowHeight);
		dimensions = new Size2(viewWidth, viewHeight);
		setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));


	}

	/**
	 * Creates a cell for each appointment with bounds in this view's coordinates, and grows
	 * visibleStartHour, visibleEndHour and rowCount so that all cells and the current hour fit. It
	 * must run before onDraw and onLayout, because both read the widened range.
	 */
	private void layoutCells() {

		for (int i = 0; i < DayCalendarView.this.appointments.size(); i++) {

			Appointment appointment = DayCalendarView.this.appointments.get(i);

			int left = (int) (timeColumnWidth + padding + (columnWidth * i) + (i * padding));
			// All-day cells fill header rows 1 through 3, below the row that carries the header
			// label.
			int top = (int) (padding + rowHeight);
			// The right edge stretches over getDaySpan columns plus the padding between them. A
			// span of 2 ends one column width plus one padding further right than a span of 1.
			int row = (int) (timeColumnWidth + padding + (columnWidth * i) + (i * padding) + columnWidth
					+ ((appointment.getDaySpan() - 1) * (columnWidth + padding)));
			int bottom = (int) (padding + 3 * rowHeight);

			Rect bounds = new Rect(left, top, row, bottom);
			AppointmentCellView cell = new AppointmentCellView(getContext(), displayMetrics, bounds,
					appointment, theme);
			cell.setCalendarCellDayListener(this);
			touchTargets.add(cell);
			cellViews.add(cell);

		}

		// widen the visible hour range so that the current hour is shown
		int nowHourOfDay = CalendarUtils.getCalendarForLocale(locale).get(Calendar.HOUR_OF_DAY);

		// Example: at 20:00 with the range ending at 18, rowCount grows by 12 and visibleEndHour
		// becomes 21.
		if (nowHourOfDay < visibleStartHour) {
			int diff = visibleStartHour - nowHourOfDay;
			visibleStartHour = nowHourOfDay;
			rowCount += diff * 4;

		} else if (nowHourOfDay >= visibleEndHour) {

			rowCount += (nowHourOfDay - visibleEndHour + 1) * 4;
			visibleEndHour = nowHourOfDay + 1;
		}

		// widen the visible hour range to the earliest start first, so that all cells share one start hour
		for (Appointment[] group : groupedAppointments) {
			for (Appointment appointment : group) {
				if (appointment.getStartHour() < visibleStartHour) {
					rowCount += (visibleStartHour - appointment.getStartHour()) * 4;
					visibleStartHour = appointment.getStartHour();
				}
			}
		}

		for (int i = 0; i < groupedAppointments.length; i++) {

			for (Appointment appointment : groupedAppointments[i]) {

				int originalHour = appointment.getStartHour();
				int startHour = appointment.getStartHour();
				int startMinute = appointment.getStartMinute();
				// Minutes inside the start hour become a pixel shift: 15 minutes at a 22 px row
				// gives 4 * 0.25 * 22 = 22 px, one row.
				int topOffset = (int) (4 * ((float) startMinute / 60) * rowHeight);

				if (startHour < visibleStartHour) {
					int diff = visibleStartHour - startHour;
					visibleStartHour = startHour;
					rowCount += (diff * 4);
					startHour = 0;

				} else {
					// startHour from here on counts hours from visibleStartHour.
					startHour = startHour - visibleStartHour;
				}

				int endHour = appointment.getEndHour();
				int endMinute = appointment.getEndMinute();

				// an appointment ending at midnight ends at the end of the day
				if (endHour == 0 && endMinute == 0 && (originalHour != 0 || originalHour == 0 && startMinute != 0)) {
					endHour = 24;
				}

				// Example: an end at 18 with the range ending at 18 adds 4 rows and moves
				// visibleEndHour to 19, keeping one spare hour below the last end.
				if (endHour >= visibleEndHour) {
					int diff = endHour - visibleEndHour + 1;
					rowCount += (diff * 4);
					visibleEndHour = endHour;
					visibleEndHour = endHour + 1;
				}

				endHour -= visibleStartHour;
				int endOffset = (int) (4 * ((float) endMinute / 60) * rowHeight);

				// For these appointments the bottom follows the start minute shifted by 30, and
				// the end minute is ignored. topOffset was computed before the shift, so the top
				// does not move. Example: a start of 9:40 in the same hour as the end turns the
				// end hour into 10 and the minute into 10, so the bottom lands at 10:10.
				if (appointment.getFraction() <= 0.5) {
					if (startMinute >= 30) {
						if (startHour == endHour)
							endHour += 1;

						startMinute -= 30;

					} else {
						startMinute += 30;
					}

					endOffset = (int) (4 * ((float) startMinute / 60) * rowHeight);
				}

				float offsetForCurrentTimeLabel = 0;

				if (appointments.size() > 0) {
					// Pushes timed cells below the four header rows when all-day appointments
					// exist.
					offsetForCurrentTimeLabel = 4 * rowHeight;
				}

				int left = (int) (timeColumnWidth + padding + (columnWidth * i) + (i * padding));
				// Row position of the start hour, plus header, padding and minute shift; rows in
				// onDraw also start at padding, so cells line up with the grid.
				int top = (int) ((4 * startHour) * rowHeight + offsetForCurrentTimeLabel + padding + topOffset);
				int row = (int) (timeColumnWidth + padding + (columnWidth * i) + (i * padding) + columnWidth
						+ ((appointment.getDaySpan() - 1) * (columnWidth + padding)));
				int bottom = (int) ((int) (offsetForCurrentTimeLabel + 4 * endHour * rowHeight) + padding + endOffset);

				Rect bounds = new Rect(left, top, row, bottom);
				AppointmentCellView cell = new AppointmentCellView(getContext(), displayMetrics, bounds,
						appointment, theme);
				cell.setCalendarCellDayListener(this);
				touchTargets.add(cell);
				cellViews.add(cell);
			}
		}
	}

	/**
	 * Cells are drawn in list order, so a later cell covers an earlier one where they overlap.
	 */
	private void drawCells(Canvas canvas) {

		for (AppointmentCellView cell : cellViews) {
			cell.draw(canvas);

		}
	}

	/**
	 * Measures the label for every hour from 0 to 23 with a trailing space, keeps the widest,
	 * scales it by density and adds 2 dp. The result becomes the time column width.
	 */
	private int getWidestTimeTextWidth() {

		Paint paint = textPaint;
		int currentMax = 0;

		for (int i = 0; i < 24; i++) {

			String dayText;
			// When is24Hour reports false the label comes from formatTime; otherwise it is the
			// hour followed by ":00".
			if (!DateUtils2.is24Hour(getContext())) {
				dayText = DateUtils2.formatTime(getContext(), String.valueOf(i), "H", locale);

			} else {
				dayText = String.valueOf(i) + ":00";
			}

			dayText += " ";
			float currentWidth = paint.measureText(dayText);

			if (currentWidth > currentMax) {
				currentMax = (int) currentWidth;
			}
		}

		currentMax = (int) (currentMax * displayMetrics.density);
		return currentMax + (int) DisplayUtils.dpToPx(2);
	}

	@Override
	public boolean handleTouch(MotionEvent event) {

		int id = -1;

		// The first cell that accepts the tap wins. Other cells with a different id are
		// deselected, and the whole view is redrawn because the cells are not children.
		for (InterceptingScrollView.TouchInterceptor widget : touchTargets) {
			if (widget.handleTouch(event)) {
				id = ((AppointmentCellView) widget).getAppointmentId();
				for (AppointmentCellView widget1 : cellViews) {
					if (id != widget1.getAppointmentId()) {
						widget1.reset();
					}
				}

				this.invalidate();
				return true;
			}
		}

		return false;
	}

	@Override
	public void onAppointmentSelected(int id, boolean longPress) {

		// The flag is true for a tap on an already selected cell, which goes to onMonthSelected; a
		// first tap goes to onDaySelected.
		if (longPress)
			appointmentActions.onMonthSelected(id);
		else
			appointmentActions.onDaySelected(id);
	}

	public int getCurrentTimeYOffset() {
		return currentTimeYOffset;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Half the ascent, which is negative, so subtracting it lowers each label's baseline to
		// sit roughly centred on its line.
		float textOffset = textPaint.getFontMetrics().ascent / 2;
		int dayOfMonth = 0;

		TextCodec localizer = ZenlaroClientProxy.getInstance().getLocalizer();

		for (int i = 0; i < rowCount; i++) {

			if (i % 4 == 0) {

				// The last row gets its label after the loop. With a header, row 0 shows the
				// localized header text instead of an hour.
				if (i == (rowCount - 1));
				else if (i == 0 && appointments.size() > 0) {

					textBounds.set(0, 0, timeColumnWidth, 0);
					String hourText = localizer.strip("calendar-day");
					float width = textPaint.measureText(hourText);
					float textOffsetX = textBounds.width() - width - DisplayUtils.dpToPx(2);
					canvas.drawText(localizer.strip("calendar-day"), textOffsetX, i * rowHeight + 10 - textOffset,
							textPaint);

				} else {

					// Every fourth row is one hour, shifted back by one hour under the header.
					// Example: start 8 with a header, row 8 gives (32 + 8 - 4) / 4 = 9.
					if (appointments.size() == 0)
						dayOfMonth = (visibleStartHour * 4 + i) / 4;
					else
						dayOfMonth = (visibleStartHour * 4 + i - 4) / 4;

					String hourText;

					if (!DateUtils2.is24Hour(getContext())) {
						hourText = DateUtils2.formatTime(getContext(), String.valueOf(dayOfMonth), "H", locale);

					} else {
						hourText = String.valueOf(dayOfMonth) + ":00";
					}

					textBounds.set(0, 0, timeColumnWidth, 0);
					float width = textPaint.measureText(hourText);
					float textOffsetX = textBounds.width() - width - DisplayUtils.dpToPx(2);
					canvas.drawText(hourText, textOffsetX, padding + i * rowHeight - textOffset, textPaint);
				}

				canvas.drawLine(timeColumnWidth, padding + i * rowHeight, getWidth(), padding + i * rowHeight,
						hourLinePaint);

			} else {
				// Quarter lines are skipped inside the header. Half-hour lines reach padding into
				// the time column, while quarter-hour lines start at its edge.
				if (i <= 3 && appointments.size() > 0);
				else if (i % 2 == 0) {

					canvas.drawLine(timeColumnWidth - padding, padding + i * rowHeight, getWidth(),
							padding + i * rowHeight, halfLinePaint);
				} else {

					canvas.drawLine(timeColumnWidth, padding + i * rowHeight, getWidth(), padding + i * rowHeight,
							halfLinePaint);
				}
			}
		}

		// The closing label is one hour after the last labelled row, wrapping 24 to 0.
		dayOfMonth++;

		if (dayOfMonth == 24) {
			dayOfMonth = 0;
		}
		if (dayOfMonth > 24) {
			dayOfMonth = 1;
		}

		String hourText;

		if (!DateUtils2.is24Hour(getContext())) {
			hourText = " " + DateUtils2.formatTime(getContext(), String.valueOf(dayOfMonth), "H", locale);

		} else {
			hourText = " " + String.valueOf(dayOfMonth) + ":00";
		}

		textBounds.set(0, 0, timeColumnWidth, 0);
		float width = textPaint.measureText(hourText);
		float textOffsetX = textBounds.width() - width - DisplayUtils.dpToPx(2);
		canvas.drawText(hourText, textOffsetX, padding + (rowCount - 1) * rowHeight - textOffset, textPaint);

		// Drawn before the cells, so appointments cover the current-time line.
		if (showCurrentTime) {
			canvas.drawLine(timeColumnWidth, padding + currentTimeYOffset, getWidth(), padding + currentTimeYOffset,
					currentTimePaint);
		}

		drawCells(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// Minutes since visibleStartHour, placed below a fixed four-row offset. Without a header
		// one hour is subtracted, which cancels that offset. Example: start 8, 10:30, header
		// present: (2 * 60 + 30) = 150 minutes gives 4 + 10 = 14 rows.
		if (showCurrentTime) {

			int currentDayOffset = 0;

			if (appointments.size() == 0) {
				currentDayOffset++;
			}

			Calendar calendar = CalendarUtils.getCalendar();
			int currentMinute = calendar.get(Calendar.MINUTE);
			int relativeMinuteOffset = (calendar.get(Calendar.HOUR_OF_DAY) - visibleStartHour - currentDayOffset) * 60
					+ currentMinute;
			currentTimeYOffset = (int) (rowHeight * 4.0 + rowHeight * 4.0 * relativeMinuteOffset / 60.0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(dimensions.getWidth(), dimensions.getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every enabled cell under the touch records a press. The loop stops only at a cell that
		// returns true, which only a disabled cell does.
		for (AppointmentCellView widget : cellViews) {
			if (widget.onTouchEvent(event)) {
				return true;
			}
		}

		return false;
	}


}
