/*
 * Shows one month as a grid of ColorCell views below a header and a weekday row, followed by the
 * appointment list for the selected day, all inside a vertical ScrollView. initView tears down and
 * rebuilds the whole content for a given date. Month changes from header buttons, taps and D-pad
 * keys go through setNextMonth and setPreviousMonth, which move the shared monthHelper and then
 * either rebuild or step it back. selectedRow and selectedColumn hold the selection that the cell
 * handlers and the appointment list read. Appointment row events arrive through SelectionListener
 * and are forwarded to the calendar listener.
 */
package app.colorpicker;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.date.DateFormatMode;
import app.calendar2.Appointment;
import app.core2.ViewUtils;
import app.quiz.model.QuizItem;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;

import calendar.BaseCalendarView;
import calendar.CalendarUtils;
import calendar.DateSelectionView;
import calendar.SelectionListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Month calendar with the appointment list of the selected day.
 */
public class MonthView extends BaseCalendarView implements
		DateSelectionView.DateSelectionListener, ColorCell.CellListener, SelectionListener, View.OnKeyListener {
	// A name for Android Log
	private final String tag = MonthView.class.getSimpleName();

	/**
	 * Replaced on every refresh: refreshAppointmentList removes the old list before
	 * updateAppointments adds a new one.
	 */
	private AppointmentListView appointmentList;
	private Appointment[] appointments;
	/**
	 * Upper limit, in dp, on the width used to size grid cells.
	 */
	private final int maxWidth = 420;
	/**
	 * Every cell built by initView, including the cells of leading or trailing rows that are left
	 * out of the layout.
	 */
	private final ArrayList<ColorCell> dayCells = new ArrayList<>();
	private final SimpleDateFormat monthTitleFormat = new SimpleDateFormat(
			"MMMM yyyy", Locale.getDefault());
	/**
	 * Parses the model's start and end bounds in the constructor.
	 */
	private final SimpleDateFormat isoDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private final QuizItem model;
	private final ScrollView scrollView;
	private final LinearLayout contentLayout;
	private DateFormat titleFormat;
	private int cellSize;
	private final int padding;
	private int dividerHeight;
	private final int rowCount = 6;
	private final int columnCount = 7;

	private boolean showingNextMonth = true;
	private int selectedRow;
	private int selectedColumn;
	private int lastRowIndex = 5;
	private LinearLayout gridContainer = null;
	private final Size2 size;

	private Locale locale;

	/**
	 * Read by isInRange and by initView's selection rule; a range limit applies only when both
	 * bounds are set.
	 */
	private Date minDate = null;
	private Date maxDate = null;

	private byte weekStartMode;

	public MonthView(Context context, final QuizItem model, final Size2 size,
			final DisplayUtils.Density densityBucket, final DisplayMetrics metrics,
			final Date initialDate, BaseCalendarView.CalendarListener listener,
			final byte weekStartMode, final boolean isCompact) {

		super(context, model.getStyle(), densityBucket, metrics, listener,
				model.getCalendarStyle(), isCompact, weekStartMode);

		this.size = size;
		this.model = model;

		nextStyle = model.getTextStyle();
		cellStyle = this.model.getTextStyle();
		dividerHeight = 2;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		dateSelectionView = new DateSelectionView(getContext(), baseStyle,
				DateFormatMode.YEAR_MONTH, model.getTitle(), model.getStyle(),
				model.getFont(), model);
		dateSelectionView.setDateSelectionListener(this);

		scrollView = new ScrollView(getContext());
		addView(scrollView);
		padding = UiDimens.dashLengthMedium;
		contentLayout = new LinearLayout(getContext());
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(0, 0, 0, padding * 2);
		scrollView.addView(contentLayout);
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// With either bound left null, isInRange accepts every date and initView selects by exact
		// day match.
		try {
			if (model.getStartDate() != null)
				minDate = isoDateFormat.parse(model.getStartDate());
			if (model.getEndDate() != null)
				maxDate = isoDateFormat.parse(model.getEndDate());

		} catch (Exception e) {
			// an unparsable bound is left unset
		}

		// Must come last, because initView uses the content layout, the header view and the bounds
		// set above.
		initView(initialDate);
	}

	@Override
	public void onMonthSelected(int previousId) {

		if (listener != null) {
			listener.onMonthSelected(previousId);
		}
	}

	@Override
	public void onNextClicked(View clickedView) {
		KeyboardHelper.hideKeyboard(clickedView); // Hide the virtual keyboard.
		setNextMonth(0);

	}

	/**
	 * The cell's day number decides the direction: 1 to 7 opens the next month on that day,
	 * anything larger opens the previous month. A trailing cell showing 3 opens the next month on
	 * day 3; a leading cell showing 30 opens the previous month on day 30.
	 */
	@Override
	public void onCellSingleTap(int row, int column) {

		final int day = monthHelper.getDayAt(row, column);
		if (day <= 7) {
			showingNextMonth = true;
			setNextMonth(day);
		} else {
			showingNextMonth = false;
			setPreviousMonth(day);
		}
	}

	@Override
	public void onDaySelected(int monthId) {
		if (listener != null) {
			listener.onDaySelected(monthId);
		}
	}

	/**
	 * Dividers are drawn only in weekStartMode 1; in mode 0, initView puts a stroke around the
	 * whole weeks block instead.
	 */
	private void addDivider(LinearLayout whereToAdd) {
		if (weekStartMode != 1)
			return;

		View v = new View(getContext());
		v.setBackgroundColor(colorScheme.getDividerColor());
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				dividerHeight));

		whereToAdd.addView(v);
	}

	@Override
	public void onPreviousClicked(View clickedView) {
		KeyboardHelper.hideKeyboard(clickedView); // Hide the virtual keyboard.
		setPreviousMonth(0);

	}

	/**
	 * Builds the date from the displayed month and the cell's day number. An out-of-range date
	 * only updates the title through the listener and leaves the selection as it was. Otherwise
	 * the cell becomes the selection and takes focus, and the appointment list and header text are
	 * refreshed.
	 */
	@Override
	public void onCellLongTap(final int cellRow, final int cellColumn) {

		new StringBuilder()
				.append("onClickedCell called row = ")
				.append(cellRow)
				.append(" column = ")
				.append(cellColumn);

		// Hide the virtual keyboard.
		KeyboardHelper.hideKeyboard(this);

		final int year = monthHelper.getYear();
		final int month = monthHelper.getMonth();
		final int day = monthHelper.getDayAt(cellRow, cellColumn);

		// Reject dates outside the allowed range
		final Calendar cal = CalendarUtils.getCalendar();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		final Date displayedDate = cal.getTime();
		if (isOutOfRange(displayedDate)) {
			listener.onTitleChanged(monthTitleFormat.format(displayedDate));
			return;
		}

		selectedRow = cellRow;
		selectedColumn = cellColumn;

		// One cell position is marked selected; every other cell, including cells in rows that are
		// not shown, is cleared.
		for (ColorCell cell : dayCells) {
			if (cell.isAt(cellRow, cellColumn)) {
				cell.requestFocusFromTouch();
				cell.setSelected(true);
			} else {
				cell.setSelected(false);
			}
		}

		refreshAppointmentList();
		dateSelectionView.setDateText(displayedDate, titleFormat.format(displayedDate));
		listener.onSelectionCleared();
	}

	/**
	 * The range check uses the first day of the chosen month, not the chosen day; the rebuild then
	 * uses the full selected date.
	 */
	@Override
	public void onDateSelected(Date selectedDate) {

		// Verifying User Selected a Date within valid Limit

		final Calendar selectedCal = CalendarUtils.getCalendar(); 
		selectedCal.setTime(selectedDate);
		selectedCal.set(Calendar.DATE, 1);

		if (isOutOfRange(selectedCal.getTime())) {
			listener.onTitleChanged(monthFormat.format(selectedDate));
		} else {
			// User Chosen date within limit
			initView(selectedDate);
			listener.onSelectionCleared();

		}
	}

	public int getCurrentMonth() {
		return monthHelper.getMonth();
	}

	public int getCurrentYear() {
		return monthHelper.getYear();
	}

	/**
	 * Reads the selection indices against the displayed month, so the result is only meaningful
	 * after initView has set them.
	 */
	@Override
	public Date getCurrentlySelectedDate() {

		Calendar c = CalendarUtils.getCalendar();
		c.set(Calendar.YEAR, monthHelper.getYear());
		c.set(Calendar.MONTH, monthHelper.getMonth());
		c.set(Calendar.DATE,
				monthHelper.getDayAt(selectedRow, selectedColumn));
		return c.getTime();
	}

	public Date getCurrentlySelectedMonth() {
		Calendar c = CalendarUtils.getCalendar();
		c.set(Calendar.YEAR, monthHelper.getYear());
		c.set(Calendar.MONTH, monthHelper.getMonth());
		c.set(Calendar.DATE,
				monthHelper.getDayAt(selectedRow, selectedColumn));
		return truncateToDay(c.getTime());
	}

	/**
	 * Only reports an out-of-range selection through the title; it does not rebuild anything.
	 */
	@Override
	protected void updateView(boolean validate) {
		Date displayedDate = getCurrentlySelectedDate();
		if (validate && isOutOfRange(displayedDate)) {
			listener.onTitleChanged(monthFormat.format(displayedDate));
		}
	}

	/**
	 * Loads the selected cell's appointments and appends a new list to the end of the content
	 * layout. Callers must first remove the previous list, as refreshAppointmentList does, or
	 * start from the layout that initView cleared.
	 */
	public void updateAppointments() {

		appointments = model.getAppointmentProvider().getAppointments(
				monthHelper.getYear(), monthHelper.getMonth(),
				monthHelper.getDayAt(selectedRow, selectedColumn));

		Calendar c = CalendarUtils.getCalendar();
		c.set(monthHelper.getYear(), monthHelper.getMonth(),
				monthHelper.getDayAt(selectedRow, selectedColumn));

		// The list title is the selected day in the medium date style of the locale stored by
		// initView.
		String title = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale)
				.format(c.getTime());

        // nextStyle styles the list title and cellStyle the rows' time lines; the constructor sets
        // both from model.getTextStyle().
        appointmentList = new AppointmentListView(getContext(), appointments, title, this, cellSize,
                densityBucket, colorScheme, nextStyle, cellStyle, model.isAppointmentListHidden(), locale, model);

		contentLayout.addView(appointmentList);
	}


	/**
	 * Handles the four D-pad arrows on key down and consumes them, even when the range check
	 * refuses a move; other keys and key-up events are not consumed. Each arrow moves selectedRow
	 * or selectedColumn first, then either selects the cell in this month through onCellLongTap or
	 * changes month.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			switch (keyCode) {

			case KeyEvent.KEYCODE_DPAD_UP:

                new StringBuilder().append("UP CLICKED    _selectedRowIndex = ")
                        .append(selectedRow - 1).append(" _selectedColumnIndex = ")
                        .append(selectedColumn);

				int nextMonthFirstDay = 0;

				// The pre-decrement changes the field itself. Moving up from row 0 gives row -1,
				// which isWithinCurrentMonth rejects.
				if (!monthHelper.isWithinCurrentMonth(--selectedRow,
						selectedColumn)) {

					showingNextMonth = false;

					int day = monthHelper.getDayAt(selectedRow, selectedColumn);

					// Leaving the top of the grid: open the previous month on its last day, then
					// select the lowest row whose cell in this column falls in that month. If the
					// last day sits in column 2 of row 4, column 5 of row 4 is past it, so row 3
					// is used.
					if (this.selectedRow < 0) {
						final int col = this.selectedColumn;
						setPreviousMonth(nextMonthFirstDay);
						int lastRow = monthHelper.getRowOf(monthHelper.getNumberOfDaysInMonth());
						if (!monthHelper.isWithinCurrentMonth(lastRow, col)) {
							lastRow--;
						}
						onCellLongTap(lastRow, col);

					} else {
						// A leading cell from the previous month opens that month on the cell's
						// day.
						setPreviousMonth(day);
					}

					// When the month changes, initView replaces gridContainer, so focus goes to
					// the new grid to keep D-pad keys coming to this listener.
					gridContainer.requestFocus();

				} else {
					onCellLongTap(this.selectedRow, this.selectedColumn);
				}

				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:

                new StringBuilder().append("DOWN CLICKED    _selectedRowIndex = ")
                        .append(selectedRow + 1).append(" _selectedColumnIndex = ")
                        .append(selectedColumn);


				int previousDateidx = 0;

				if (!monthHelper.isWithinCurrentMonth(++selectedRow,
						selectedColumn)) {

					// Moving below the month's last row lands on a trailing cell, and its day
					// number opens the next month on that day.
					showingNextMonth = true;

					int day = monthHelper.getDayAt(selectedRow, selectedColumn);

					if (this.selectedRow < 0) {
						final int col = this.selectedColumn;
						setNextMonth(previousDateidx);
						onCellLongTap(2, col);

					} else {
						setNextMonth(day);
					}
					gridContainer.requestFocus();

				} else {
					onCellLongTap(this.selectedRow, this.selectedColumn);
				}

				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:


                new StringBuilder().append("RIGHT CLICKED    _selectedRowIndex = ")
                        .append(selectedRow).append(" _selectedColumnIndex = ")
                        .append(selectedColumn + 1);

				// Moving right from column 6 wraps to column 0 of the next row; if that cell is
				// outside the month, the next month opens on the cell's day.
				if ((selectedColumn + 1) >= columnCount) {
					selectedRow++;
					selectedColumn = 0;
				} else {
					selectedColumn++;
				}

				if (!monthHelper.isWithinCurrentMonth(this.selectedRow,
						this.selectedColumn)) {
					final int day = monthHelper.getDayAt(selectedRow,
							selectedColumn);

					showingNextMonth = true;
					setNextMonth(day);

					gridContainer.requestFocus();
				} else {
					onCellLongTap(this.selectedRow, this.selectedColumn);
				}

				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:

                new StringBuilder().append("LEFT CLICKED    _selectedRowIndex = ")
                        .append(selectedRow).append(" _selectedColumnIndex = ")
                        .append(selectedColumn - 1).append(" numRows = ")
                        .append(rowCount);

				// Moving left from column 0 wraps to column 6 of the row above; if that cell is
				// outside the month, the previous month opens on the cell's day.
				if ((selectedColumn - 1) < 0) {
					this.selectedRow--;
					this.selectedColumn = columnCount - 1;
				} else {
					this.selectedColumn--;
				}

				if (!monthHelper.isWithinCurrentMonth(this.selectedRow,
						this.selectedColumn)) {

					final int day = monthHelper.getDayAt(selectedRow,
							selectedColumn);

					showingNextMonth = false;
					setPreviousMonth(day);
					gridContainer.requestFocus();

				} else {
					onCellLongTap(this.selectedRow, this.selectedColumn);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Only dismisses any dialog open on the header; nothing is redrawn.
	 */
	public void refreshHeader() {
		if (dateSelectionView != null) {
			dateSelectionView.dismissDialog();
		}
	}

    /**
     * Called
     * - on construction
     * - on date selection
     * - on month change
     */
	public void initView(Date selectedDate) {

		// The locale and week-start mode are read again on each rebuild, so changes to either show
		// on the next call.
		locale = Locale.getDefault();
		weekStartMode = model.getWeekStartMode();
		// Clearing the layout and dayCells together keeps them in step; this also removes the
		// appointment list, which updateAppointments adds back at the end.
		contentLayout.removeAllViews();
		dayCells.clear();

		gridContainer = new LinearLayout(getContext());
		gridContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		gridContainer.setFocusable(true);
		gridContainer.setFocusableInTouchMode(true);
		gridContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		gridContainer.setOnKeyListener(this);
		gridContainer.setOrientation(LinearLayout.VERTICAL);

		Calendar selectedCalendar = CalendarUtils.getCalendar();
		selectedCalendar.setTime(selectedDate);
		int selectedDay = selectedCalendar.get(Calendar.DATE);

		java.util.Calendar nativeCalendarObject = CalendarUtils
				.getCalendarForLocale(Locale.getDefault());
		int firstDayOfWeek = nativeCalendarObject.getFirstDayOfWeek();

		// The helper is rebuilt for the selected month with the locale's first day of the week,
		// which decides the column each weekday falls in.
		monthHelper = new MonthDisplayHelper(selectedCalendar
				.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH),
				firstDayOfWeek);

		// box side size for calendar according to offered display size
		final int displayWidth = size.getWidth();
		// Cell side: the width is capped at maxWidth dp, padding on both sides is taken off, and
		// the rest is split over seven columns. At 1080 px and density 3 (360 dp, under the cap)
		// with 20 px padding: (1080 - 40) / 7 = 148 px. At 1440 px and density 2 (720 dp) the
		// width becomes 840 px: (840 - 40) / 7 = 114 px.
		cellSize = ((DisplayUtils.pxToDp(displayWidth) > maxWidth
				? (int) DisplayUtils.dpToPx(maxWidth) : displayWidth) - padding * 2) / columnCount;

		SimpleDateFormat calendarTitleFormat = new SimpleDateFormat(
				"MMMM yyyy", locale);
		titleFormat = calendarTitleFormat;

		dateSelectionView.setDateText(selectedDate,
				calendarTitleFormat.format(selectedDate));
		contentLayout.addView(dateSelectionView);

		LinearLayout weekdayHeader = new LinearLayout(getContext());
		weekdayHeader.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutInflater layoutInflater = ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		for (int dayIndex = 0; dayIndex < shortWeekdayNames.length; dayIndex++)
		{
			LinearLayout cellLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.calendar_monthview_weekday_cell, null);
            cellLayout.setLayoutParams(new LinearLayout.LayoutParams(cellSize,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView dayText = (TextView) cellLayout
					.findViewById(R.id.CalendarViewCellDateText);
			dayText.setGravity(17);

			ViewStyleHelper.applyTextStyleWithFallback(dayText, previousStyle,
					colorScheme.getHeaderTextColor());
			dayText.setTextSize(metrics.scaledDensity * 4.5f);
			dayText.setText(shortWeekdayNames[dayIndex]);

			weekdayHeader.addView(cellLayout);
		}
		gridContainer.addView(weekdayHeader);

		// Limits how many in-month cells may be marked selected. Only one can be marked, and it
		// sets selectedRow and selectedColumn.
		int numberOfMonths = 1;

		LinearLayout weeksLayout = new LinearLayout(getContext());
		weeksLayout.setOrientation(LinearLayout.VERTICAL);
		weeksLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		weeksLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		int dividerColor = colorScheme.getDividerColor();

		// Mode 0 draws a stroke of width 2 around the whole weeks block instead of dividers
		// between rows.
		if (weekStartMode == 0) {
			ViewUtils.setBackgroundDrawable(weeksLayout,
					ViewStyleHelper.createStrokeDrawable(dividerColor, 2.0f));
			dividerHeight = dividerHeight / 2;
		}

		int selectionAdded = 0;

		// All six rows of seven cells are built; the valid flag below decides which rows are laid
		// out.
		for (int week = 0; week < rowCount; ++week) {

			LinearLayout weekLayout = new LinearLayout(getContext());
			weekLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			weekLayout.setGravity(Gravity.CENTER_HORIZONTAL);

			if (weekStartMode == 1) {
				int pad = (int) DisplayUtils.dpToPx(2);
				weekLayout.setPadding(0, pad, 0, pad);
			}

			boolean valid = true;

			for (int day = 0; day < columnCount; day++) {

				boolean isSelected = false;
				final int dayOfMonth = monthHelper.getDayAt(week, day);
				final int month = monthHelper.getMonth();
				int cellMonth = month;
				int cellYear = monthHelper.getYear();

				final Calendar cal = CalendarUtils.getCalendar();
				cal.set(Calendar.YEAR, cellYear);
				cal.set(Calendar.MONTH, cellMonth);
				cal.set(Calendar.DATE, dayOfMonth);

				Date displayedDate = truncateToDay(cal.getTime());

				Calendar today = CalendarUtils.getCalendar();
				int todayDay = today.get(Calendar.DAY_OF_MONTH);
				int todayMonth = today.get(Calendar.MONTH);
				int todayYear = today.get(Calendar.YEAR);

				// A cell counts as today when it is an in-month cell with today's date. It also
				// counts when it is an out-of-month cell with today's date, taking row 0 as the
				// previous month and later rows as the next month.
				final boolean inMonth = monthHelper.isWithinCurrentMonth(week, day);
				// Counting months as year * 12 + month means year boundaries need no special case:
				// a row 0 cell shown for January of year Y gives Y * 12 - 1, the same value as
				// December of year Y - 1.
				final int cellMonths = cellYear * 12 + month
						+ (inMonth ? 0 : (week == 0 ? -1 : 1));
				boolean isToday = todayDay == dayOfMonth
						&& todayYear * 12 + todayMonth == cellMonths;

				// At most one in-month cell is selected. Without both bounds it is the cell whose
				// day equals the selected day; with both, it is the first in-range cell on or
				// after that day, so with the 10th chosen and a range starting on the 15th, the
				// 15th is selected. If no cell qualifies, selectedRow and selectedColumn keep
				// their earlier values.
				if ((monthHelper.isWithinCurrentMonth(week, day))
						&& selectionAdded < numberOfMonths) { 

					if (minDate == null || maxDate == null) {
						if (dayOfMonth == selectedDay) {
							isSelected = true;
							selectionAdded++;
							selectedRow = week;
							selectedColumn = day;
						}
					} else if (selectionAdded < numberOfMonths
							&& isInRange(displayedDate)
							&& dayOfMonth >= selectedDay) {
						isSelected = true;
						selectionAdded++;
						selectedRow = week;
						selectedColumn = day;
					}
				}

				// Out-of-month cells take the adjacent month and year for the appointment lookup,
				// wrapping January back to December of the year before and December forward to
				// January of the year after.
				if (!monthHelper.isWithinCurrentMonth(week, day)) {

					if (week == 0) {
						if (cellMonth == 0) {
							cellMonth = 11;
							cellYear--;
						} else {
							cellMonth--;
						}
					} else {

						if (cellMonth == 11) {
							cellMonth = 0;
							cellYear++;
						} else {
							cellMonth++;
						}
					}
				}

				ColorCell cell;

				final boolean hasAppointments = model.getAppointmentProvider().hasAppointments(cellYear,
						cellMonth, dayOfMonth);
				// This overwrites the appointments field for each cell; updateAppointments
				// replaces it with the selected day's list at the end of initView.
				appointments = model.getAppointmentProvider().getAppointments(cellYear, cellMonth,
						dayOfMonth);

				ColorCell blockedCell;

				// The two weekendIndices columns pass false for the flag that follows
				// hasAppointments; all other arguments match the else branch.
				if (day == weekendIndices[0] || day == weekendIndices[1]) {
					blockedCell = new ColorCell(
							getContext(),
							metrics,
							cellSize,
							colorScheme,
							monthHelper.getDayAt(week, day),
							monthHelper.isWithinCurrentMonth(week, day),
							week, day, isSelected, hasAppointments, false,
							this, isToday, appointments, weekStartMode,
							model.isAppointmentListHidden());
				} else {
					blockedCell = new ColorCell(
							getContext(),
							metrics,
							cellSize,
							colorScheme,
							monthHelper.getDayAt(week, day),
							monthHelper.isWithinCurrentMonth(week, day),
							week, day, isSelected, hasAppointments, true, this,
							isToday, appointments, weekStartMode,
							model.isAppointmentListHidden());
				}

				cell = blockedCell;

				dayCells.add(cell);
				weekLayout.addView(cell);

				// Row 0 is left out when its last cell is already outside the month, so the whole
				// row belongs to the previous month; row 5 is left out when its first cell is in
				// the next month. Their cells remain in dayCells.
				if (week == 0 && !monthHelper.isWithinCurrentMonth(0, 6)) {
					valid = false;
				}

				if (week == 5 && !monthHelper.isWithinCurrentMonth(5, 0)) {
					valid = false;
				}
			}

			// A divider goes before each row that is shown, and one more closes the block at the
			// bottom.
			if (valid) {
				addDivider(weeksLayout);
				weeksLayout.addView(weekLayout);
			}
		}

		addDivider(weeksLayout);

		gridContainer.addView(weeksLayout);

		contentLayout.addView(gridContainer);
		// Must come after the grid so the list appears below it, and it reads the selectedRow and
		// selectedColumn chosen above.
		updateAppointments();

		invalidate();

        new StringBuilder().append("initView called this._selectedRowIndex =  ")
                .append(selectedRow).append(" this._selectedColumnIndex = ")
                .append(selectedColumn);

		// gridContainer holds the weekday header and the weeks block, so this stores 1.
		this.lastRowIndex = gridContainer.getChildCount()- 1;
	}

	/**
	 * Removing the current list before updateAppointments appends a new one keeps exactly one list
	 * below the grid.
	 */
	public void refreshAppointmentList() {
        contentLayout.removeView(appointmentList);
		updateAppointments();
	}

	// Change to the next month
	public void setNextMonth(int selectedDate) {
		// Get month after adding one
		monthHelper.nextMonth();
		final int year = monthHelper.getYear();
		final int month = monthHelper.getMonth();

		final Calendar displayedCal = CalendarUtils.getCalendar();
		displayedCal.set(Calendar.YEAR, year);
		displayedCal.set(Calendar.MONTH, month);
		// A selectedDate of 0 opens the new month on day 1.
		if (selectedDate == 0) {
			displayedCal.set(Calendar.DATE, 1);
		} else {
			displayedCal.set(Calendar.DATE, selectedDate);
		}

		final Date displayedDate = displayedCal.getTime();

		// monthHelper was already advanced, so a refused move steps it back to match the grid
		// still on screen; only the title is updated.
		if (isOutOfRange(displayedDate)) {
			monthHelper.previousMonth();
			listener.onTitleChanged(monthFormat.format(displayedDate));
		} else {
			initView(displayedDate);
			listener.onSelectionCleared();
		}
	}

	// Change to the previous month
	public void setPreviousMonth(int selectedDate) {
		// Last date of previous month
		monthHelper.previousMonth();

		Calendar c = CalendarUtils.getCalendar();
		c.set(Calendar.YEAR, monthHelper.getYear());
		c.set(Calendar.MONTH, monthHelper.getMonth());
		// A selectedDate of 0 opens the previous month on its last day, such as 29 in a 29-day
		// month; the D-pad up handling relies on this.
		if (selectedDate == 0) {
			selectedDate = monthHelper.getNumberOfDaysInMonth();
			c.set(Calendar.DATE, selectedDate);
		} else {
			c.set(Calendar.DATE, selectedDate);
		}
		final Date displayedDate = c.getTime();

		// This mirrors setNextMonth: a refused move steps the helper forward again.
		if (isOutOfRange(displayedDate)) {
			monthHelper.nextMonth();
			listener.onTitleChanged(monthFormat.format(displayedDate));
		} else {
			initView(displayedDate);
			listener.onSelectionCleared();
		}
	}

	/**
	 * Inclusive at both ends, so a date equal to minDate or maxDate passes; if either bound is
	 * missing, every date passes.
	 */
	private boolean isInRange(final Date date) {
		if (minDate == null || maxDate == null)
			return true;

		return (date.compareTo(minDate) == 0 || date.compareTo(minDate) == 1)
				&& (date.compareTo(maxDate) == 0 || date.compareTo(maxDate) == -1);
	}
}
