/*
 * Draws one appointment as a filled, outlined rectangle with wrapped text, and turns a press
 * followed by a handleTouch call into a tap that selects it. onTouchEvent records the time and raw
 * x of a press that lands inside the cell. handleTouch, called by the day view, accepts the tap
 * only if it comes within 250 ms and 10 dp horizontally of that press. The first accepted tap
 * marks the cell selected and redraws it in the theme colour. A tap on an already selected cell is
 * reported with the second listener flag set to true. The day view calls reset to clear the
 * selection of the cells that were not tapped.
 */
package calendar2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.calendar2.Appointment;
import app.model2.Canvas2;
import app.ui.helpers.TextDrawer;
import app.ui.helpers.ViewStyleHelper;

public class AppointmentCellView extends View implements InterceptingScrollView.TouchInterceptor {

	private final Rect bounds;

	/**
	 * Float copy of bounds, used both for drawing and for hit testing. The canvas and the events
	 * must therefore use the parent's coordinates, as they do when the day view calls draw and
	 * onTouchEvent on the cell directly.
	 */
	private final RectF boundsF;

	private final int appointmentId;

	private final String text;

	private final Paint fillPaint = new Paint();

	private final Paint strokePaint = new Paint();

	private final Paint selectedFillPaint = new Paint();

	private final Paint selectedStrokePaint = new Paint();

	private final Paint textPaint = new Paint();

	private final DisplayMetrics displayMetrics;

	private boolean selected = false;

	private final Canvas2 theme;

	/**
	 * Together with tapSlop, decides in handleTouch whether a press and the following call form a
	 * tap. The slop is in dp and is converted to px on every call.
	 */
	private final long tapTimeoutMillis = 250;

	private final float tapSlop = 10;

	/**
	 * Stays zero until a press is recorded, so the timeout test fails for a cell that was never
	 * pressed.
	 */
	private long pressTime = 0;

	private float pressX = 0;

	private final float textSizeSp = 11;

	/**
	 * Inset in dp between the rectangle's edge and the text.
	 */
	private final float textPadding = 3;

	private SelectionListener calendarListener;

	private boolean pressed = false;

	private boolean enabled;

	public AppointmentCellView(Context context, DisplayMetrics displayMetrics, Rect bounds,
			Appointment appointment, Canvas2 theme) {

		super(context);

		int ac = appointment.getColor();

		this.theme = theme;
		this.displayMetrics = displayMetrics;
		this.bounds = bounds;
		this.appointmentId = appointment.getId();
		this.text = appointment.getText();
		this.enabled = appointment.isEnabled();
		this.boundsF = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);

		setLayoutParams(new ViewGroup.LayoutParams(bounds.width(), bounds.height()));

		int c = theme.getAxisA();

		fillPaint.setColor(ac);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		strokePaint.setColor(c);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);

		selectedFillPaint.setColor(c);
		selectedFillPaint.setStyle(Paint.Style.FILL);
		selectedFillPaint.setAntiAlias(true);
		selectedStrokePaint.setColor(c);
		selectedStrokePaint.setStyle(Paint.Style.STROKE);
		selectedStrokePaint.setAntiAlias(true);

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		ViewStyleHelper.applyPaintStyle(textPaint, appointment.getTextStyle());
	}

	@Override
	public boolean handleTouch(MotionEvent event) {

		// a tap counts only if it was short and did not move too far
		boolean quick = System.currentTimeMillis() - pressTime < tapTimeoutMillis;
		// Only the horizontal distance is checked, and movement beyond 10 dp in either direction
		// fails the test.
		boolean close = Math.abs(event.getRawX() - pressX) <= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tapSlop,
				displayMetrics);

		// Any failed test also drops the pending press, so one press yields at most one accepted
		// tap.
		if (!quick || !pressed || !close) {

			pressed = false;
			return false;
		}

		// A second tap on a selected cell leaves its look unchanged and reports true. A first tap
		// selects the cell, redraws it and reports false.
		if (selected) {
			if (calendarListener != null)
				calendarListener.onAppointmentSelected(appointmentId, true);

		} else {
			selected = true;
			this.invalidate();

			if (calendarListener != null)
				calendarListener.onAppointmentSelected(appointmentId, false);
		}

		return true;
	}

	/**
	 * Leaves pressed and pressTime untouched and does not redraw; the day view invalidates itself
	 * after resetting cells.
	 */
	public void reset() {
		selected = false;
		pressX = 0;
	}

	public int getAppointmentId() {
		return appointmentId;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (selected) {
			canvas.drawRect(boundsF, selectedFillPaint);
			canvas.drawRect(boundsF, selectedStrokePaint);
		} else {
			canvas.drawRect(boundsF, fillPaint);
			canvas.drawRect(boundsF, strokePaint);
		}

		float textPad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textPadding, displayMetrics);
		float boundsHeight = boundsF.bottom - boundsF.top;
		float maxTextWidth = (boundsF.right - boundsF.left) - 2 * textPad;

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float ascent = fm.ascent;
		float fontHeight = -ascent + fm.descent;
		float drawX = boundsF.left + textPad;
		float drawY = boundsF.top + textPad - ascent;
		// Number of whole text lines that fit inside the padding. Example: a 60 px tall cell with
		// 6 px padding and 16 px line height gives floor(48 / 16) = 3. A cell too short for one
		// line draws no text.
		int lastLine = (int) Math.floor((boundsHeight - 2 * textPad) / fontHeight);

		if (lastLine > 0) {
			TextDrawer.drawWrapped(canvas, text, drawX, drawY, (int) maxTextWidth, lastLine, 0, textPaint);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(bounds.width(), bounds.height());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A disabled cell reports every event as handled, wherever it lands, and records no press.
		if (!enabled) {
			return true;
		}

		if (boundsF.contains(event.getX(), event.getY())) {
			pressTime = System.currentTimeMillis();
			pressX = event.getRawX();
			pressed = true;
		}

		return false;
	}

	public void setCalendarCellDayListener(SelectionListener calendarListener) {
		this.calendarListener = calendarListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	/**
	 * The second argument is true when the tapped cell was already selected.
	 */
	public static interface SelectionListener {

		void onAppointmentSelected(int appointmentId, boolean longPress);
	}

}
