/*
 * Builds a vertical list of one day's appointments: a title line, a thick divider, then one row
 * view per appointment, each followed by a thin divider. Each row is an AppointmentRow built from
 * its Appointment, and that appointment's margins and padding are applied after the row is
 * constructed. Enabled rows can take focus, highlight themselves and show an arrow. They report
 * focus and activation by appointment id through the shared SelectionListener.
 */
package app.colorpicker;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.calendar2.Appointment;
import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.model2.Color2;
import app.quiz.model.QuizItem;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;

import calendar.SelectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppointmentListView extends LinearLayout {

	/**
	 * Filled in input order by the constructor; stays empty when the list is hidden or there are
	 * no appointments.
	 */
	private final List<AppointmentRow> appointmentRows;

	public AppointmentListView(final Context context, final Appointment[] appointments,
                               final String title, SelectionListener listener, final int cellMeasuredWidth, final DisplayUtils.Density densityBucket,
                               final Canvas2 colorScheme, final Color2 style, final Color2 previousStyle,  final boolean hideAppointments,
							   Locale locale, QuizItem qItem) {

		super(context);
		setOrientation(LinearLayout.VERTICAL);
		appointmentRows = new ArrayList<>();

		// The top padding is set before the early return, so even an empty or hidden list keeps
		// this gap.
		setPadding(0, UiDimens.dashLengthXLarge, 0, 0);

		// A null or empty array, or the hide flag, gives a view with no children at all, not even
		// the title.
		if (appointments == null || appointments.length <= 0 || hideAppointments) {
			return;
		}

		LayoutInflater layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		TextView titleTextView = new TextView(context);
		titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The title uses the style argument and its own colour, while the rows' time lines use
		// previousStyle.
		ViewStyleHelper.applyTextStyleWithColor(titleTextView, style, (byte) 2, style.getColor());
		titleTextView.setText(title);
		titleTextView.setSingleLine(true);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleTextView);

		// A 2 dp divider goes under the title and a 1 dp divider under each row, so a list of 3
		// rows holds 4 dividers.
		LinearLayout line = new LinearLayout(getContext());
		line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(2)));
		line.setBackgroundColor(colorScheme.getDividerColor());
		addView(line);

		for (int i = 0; i < appointments.length; i++) {
			AppointmentRow appointmentRowView = new AppointmentRow(context, appointments[i],
					layoutInflater, listener, cellMeasuredWidth, densityBucket, colorScheme,
					previousStyle, locale);
			// These come from the appointment and are applied over the MATCH_PARENT layout params
			// the row set for itself.
			ViewStyleHelper.applyMarginsToViews(appointments[i].getMargins(), appointmentRowView);
			ViewStyleHelper.applyPaddingToViews(appointments[i].getPadding(), appointmentRowView);
			appointmentRows.add(appointmentRowView);
            addView(appointmentRowView);

			line = new LinearLayout(context);
			line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(1)));
			line.setBackgroundColor(colorScheme.getDividerColor());
			addView(line);
		}
	}

	/**
	 * One appointment row: a colour strip, the time and text lines, and a trailing arrow. Only
	 * rows for enabled appointments are focusable and wired to click, focus and key handling;
	 * disabled rows only display.
	 */
	public class AppointmentRow extends LinearLayout implements OnClickListener, OnFocusChangeListener {

		private final int appointmentId;
		/**
		 * Tracks the view's focus through onFocusChange; click and Space act only while it is
		 * true.
		 */
		protected boolean focused = false;
		protected SelectionListener listener;
		private LinearLayout row;
		private final TextView arrow;
		private final LinearLayout container;
		protected Canvas2 colors;
		protected int color;
		protected int highlightColor;

		public AppointmentRow(Context context, Appointment appointment, LayoutInflater layoutInflater,
							  SelectionListener listener, int cellWidth, DisplayUtils.Density densityBucket,
							  Canvas2 colorScheme, Color2 previousStyle, Locale locale) {

			super(context);
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			setMinimumHeight(UiDimens.buttonMinHeight);

			// Being focusable in touch mode means the first tap on a row gives it focus, which
			// fires onDaySelected, instead of a click; only a tap on a row that already has focus
			// reaches onClick.
			if (appointment.isEnabled()) {
				setFocusable(true);
				setFocusableInTouchMode(true);
			}

			appointmentId = appointment.getId();
			this.listener = listener;
			this.colors = colorScheme;
			color = appointment.getColor();
			// Used as the background of both the row and the arrow while the row has focus.
			highlightColor = colorScheme.getAxisA();

			if (appointment.isEnabled()) {
				setOnClickListener(this);
				setOnFocusChangeListener(this);
			}

			container = (LinearLayout) layoutInflater.inflate(R.layout.calendar_monthview_appointment,
                    null);
			container.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			row.setMinimumHeight(UiDimens.buttonMinHeight);

			LinearLayout lineLayout = new LinearLayout(context);
			// A strip of fixed width, filled with the appointment's colour and stretched to the
			// row's height.
			lineLayout.setLayoutParams(new LinearLayout.LayoutParams(UiDimens.dashLengthMedium, LinearLayout.LayoutParams.MATCH_PARENT));
            lineLayout.setBackgroundColor(color);

			row.addView(lineLayout);

			LinearLayout textLayout = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			// Width 0 with weight 1 lets the text column take all the space the strip and the
			// arrow leave over.
			layoutParams.rightMargin = layoutParams.leftMargin = UiDimens.dashLengthMedium;
			textLayout.setPadding(0, UiDimens.lineInset, 0, UiDimens.lineInset);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			textLayout.setLayoutParams(layoutParams);
			textLayout.setOrientation(LinearLayout.VERTICAL);

			// All-day appointments get no time line. Otherwise the line is "start - end", reduced
			// to the start text alone when both are equal, so 09:00 to 09:00 shows just "09:00".
			if (!appointment.isAllDay()) {
				StringBuffer title = new StringBuffer();
				String start = appointment.getStartText();
				title.append(start);
				String end = appointment.getEndText();
				title.append(StringUtil.equalsNullSafe(start, end) ? "" : " - " + end);

				TextView subTitle = ViewFactory.createStandardTextView();
				ViewStyleHelper.applyTextStyleDefault(subTitle, previousStyle);
				subTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				subTitle.setText(title.toString());

				textLayout.addView(subTitle);
			}

			TextView date = ViewFactory.createStandardTextView();
			date.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			ViewStyleHelper.applyTextViewStyleAligned(date, appointment.getTextStyle(), appointment.getAlignment());
			date.setText(appointment.getText());

			textLayout.addView(date);

			row.addView(textLayout);

			arrow = ViewFactory.createStandardTextView();
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cp.gravity = Gravity.CENTER_VERTICAL;
			arrow.setLayoutParams(cp);
			// The arrow takes the appointment's font style, size and colour so it matches the main
			// text line.
			ViewStyleHelper.applyTextStyleDefault(arrow, new Color2(appointment.getTextStyle().getFontStyle(),
					appointment.getTextStyle().getFontSize(), appointment.getTextStyle().getColor()));
			arrow.setPadding(UiDimens.dashLengthMedium, 0, UiDimens.dashLengthMedium, 0);

			// INVISIBLE rather than GONE keeps the arrow's width reserved, so the text does not
			// shift when focus reveals it.
			arrow.setVisibility(View.INVISIBLE);
			arrow.setText(">");
			row.addView(arrow);

			container.addView(row);
			addView(container);

			if (appointment.isEnabled()) {
				setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						// Space on key down activates the row only while it has focus, but the
						// event is consumed either way; all other keys pass through.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							switch(keyCode) {
								case KeyEvent.KEYCODE_SPACE:
									if (focused) {
										AppointmentRow.this.listener.onMonthSelected(appointmentId);
									}
									return true;
							}
						}

						return false;
					}
				});
			}
		}

		public int getAppointmentId() {
			return appointmentId;
		}


		@Override
		public void onClick(View view) {
			// The same focus gate as the Space key: a click on a row without focus does nothing.
			if (focused) {
				listener.onMonthSelected(appointmentId);
			}
		}

		@Override
		public void onFocusChange(View view, boolean focused) {
			// Gaining focus highlights the row, shows the arrow and reports the id through
			// onDaySelected; losing focus removes the highlight and does not notify the listener.
			this.focused = focused;
			if (focused) {
				arrow.setVisibility(View.VISIBLE);
				row.setBackgroundColor(highlightColor);
				arrow.setBackgroundColor(highlightColor);
				listener.onDaySelected(appointmentId);
			} else {
				arrow.setVisibility(View.INVISIBLE);
				row.setBackgroundColor(ViewUtils.getColor(getContext(), R.color.transparent));
				arrow.setBackgroundColor(ViewUtils.getColor(getContext(), R.color.transparent));
			}
		}
	}
}
