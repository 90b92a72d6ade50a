/*
 * Shows a date bar, inflated from a layout, with previous and next buttons around a date text.
 * Button clicks go to the DateSelectionListener, and a tap on the text opens a DatePickerDialog
 * seeded with the selected date, whose progress callback reports the picked date through
 * onDateSelected. Whether the picker is open, and its selected time, are written to the
 * wheelDialog shared preferences on show, dismiss and cancel, so an orientation change can reopen
 * it through restoreDialog. The detached flag stops dismissals that follow detaching from clearing
 * that saved state.
 */
package calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.base.date.DatePickerDialog;
import app.base.date.PickerDialog;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.date.DateFormatMode;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;

import callbacks.ProgressListener;

import app.date.DateValue;

import java.util.Calendar;
import java.util.Date;

public class DateSelectionView extends LinearLayout implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, ProgressListener, DialogInterface.OnShowListener {
	
	private final ZenlaroCompoundButton previousButton;
	private final TextView dateText;
	private final ZenlaroCompoundButton nextButton;
	private final LinearLayout contentView;
	
	private DateFormatMode selectionMode; 
	private ValueSource iconSet;
	private Canvas2 colorScheme;
	private Theme dialogSettings;
	private DateSelectionListener listener;
	private Color2 textStyle;
	/**
	 * The open picker, or null. It is cleared by onDismiss and onCancel, and checked so that a tap
	 * never opens a second one.
	 */
	private PickerDialog wheelDialog;
	private String label;
	private String hintText;
	/**
	 * Set only by the runnable that setDateText posts, and a tap on the date text depends on it
	 * already being set.
	 */
	private Date selectedDate;
	
	/**
	 * Starts at -1, which differs from every orientation value, so the first configuration change
	 * always tries a restore.
	 */
	private int lastOrientation = -1;
	/**
	 * True between onDetachedFromWindow and the next onAttachedToWindow.
	 */
	boolean detached = false;
	
	public DateSelectionView(Context context, Color2 textStyle, DateFormatMode selectionMode, String label, Canvas2 colorScheme, ValueSource iconSet, Theme dialogSettings) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.label = label;
		this.colorScheme = colorScheme;
		this.iconSet = iconSet;
		this.textStyle = textStyle;
		this.dialogSettings = dialogSettings;
		this.selectionMode = selectionMode;
		// The hint is computed once here, so selectionMode must be non-null.
		this.hintText = selectionHintFor(selectionMode);
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = (LinearLayout) layoutInflater.inflate(R.layout.calendar_date_selection, null);
		
		previousButton = (ZenlaroCompoundButton) contentView.findViewById(R.id.CalendarDateSelectionPrevious);
		previousButton.setContentDescription("CAL_PREVIOUS");
		// Each button background switches between the two icons returned for false and true.
		ViewUtils.setBackgroundDrawable(previousButton, 
				ViewFactory.createBitmapStateDrawable(
					(Bitmap) iconSet.getPreviousIcon(false),
					(Bitmap) iconSet.getPreviousIcon(true)
				));
		previousButton.setOnClickListener(this);
		
		dateText = (TextView) contentView.findViewById(R.id.CalendarDateSelectionDateText);
		dateText.setOnClickListener(this);
		ViewStyleHelper.applyTextViewStyleAligned(dateText, textStyle, (byte) 2);
		
		nextButton = (ZenlaroCompoundButton) contentView.findViewById(R.id.CalendarDateSelectionNext);
		nextButton.setContentDescription("CAL_NEXT");
		ViewUtils.setBackgroundDrawable(nextButton, 
				ViewFactory.createBitmapStateDrawable(
					(Bitmap) iconSet.getNextIcon(false),
					(Bitmap) iconSet.getNextIcon(true)
				) 
			);
		nextButton.setOnClickListener(this);
		
		this.addView(contentView);
	}
	
	/**
	 * Maps the three handled modes to localized hint texts, and any other mode gives an empty
	 * hint.
	 */
	private String selectionHintFor(DateFormatMode selectionMode) {
		if (selectionMode.equals(DateFormatMode.WEEK_YEAR)) {
			return ZenlaroClientProxy.getInstance().getLocalizer().strip("select-calendarweek");
		} else if (selectionMode.equals(DateFormatMode.YEAR_MONTH_DAY)) {
			return ZenlaroClientProxy.getInstance().getLocalizer().strip("select-date");
		} else if (selectionMode.equals(DateFormatMode.YEAR_MONTH)) {
			return ZenlaroClientProxy.getInstance().getLocalizer().strip("select-month");
		}
		return "";
	}
	
	/**
	 * Reopens the picker only when the preferences say it was showing and a positive time is
	 * known. The stored default is -1, so when nothing was saved nothing is reopened. The selected
	 * time of a live dialog takes precedence over the stored one.
	 */
	private void restoreDialog() {
		SharedPreferences mPrefs = getContext().getSharedPreferences("wheelDialog", 0);
		boolean showDialog = mPrefs.getBoolean("showDialog", false);
		long timeInMillis = mPrefs.getLong("timeMillis", -1);
		
		if (wheelDialog != null) {
			timeInMillis = wheelDialog.getSelectedTime();
		}
		
		if (showDialog && timeInMillis > 0) {
			if (wheelDialog != null) {
				// DatePickerDialog calls its dismiss listener without a null check, so the old
				// dialog gets one that does nothing instead of clearing the new one.
				wheelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				wheelDialog.dismiss();
			}
			// The replacement gets this view as its dismiss and show listener, so its onShow
			// writes showDialog true again.
			wheelDialog = new DatePickerDialog(this, hintText, false, timeInMillis, selectionMode, dialogSettings);
			wheelDialog.setOnDismissListener(this);
			wheelDialog.setOnShowListener(this);
			wheelDialog.show();
		}
	}
	
	/**
	 * Saves the flag together with the live dialog's time. Without a dialog it keeps the stored
	 * time, which is -1 if none was ever saved. apply writes asynchronously.
	 */
	private void setDialogPref(boolean state) {
		SharedPreferences.Editor editor = getContext().getSharedPreferences("wheelDialog", 0).edit();
		SharedPreferences mPrefs = getContext().getSharedPreferences("wheelDialog", 0);
		long timeInMillis = mPrefs.getLong("timeMillis", -1);
		
		if (wheelDialog != null) {
			timeInMillis = wheelDialog.getSelectedTime();
		}
		
		editor.putBoolean("showDialog", state);
		editor.putLong("timeMillis", timeInMillis);
		editor.apply();
	}
	
	/**
	 * listen to progress callback from wheel View
	 */
	@Override
	public void onProgress(DateValue value, long timeInMillis) {
		// Converts the picker time to a Date. listener is used without a null check here, so
		// setDateSelectionListener must have been called before the picker reports.
		Calendar cal = CalendarUtils.getCalendar();
		cal.setTimeInMillis(timeInMillis);
		listener.onDateSelected(cal.getTime());
	}
	
	public void dismissDialog() {
		if (wheelDialog != null && wheelDialog.isShowing()) {
			wheelDialog.dismiss();
		}
	}
	
	/**
	 * Both the text and selectedDate change on the UI thread when the posted runnable runs, not
	 * when this method returns.
	 */
	public void setDateText(final Date initialDate, final String date) {
		dateText.post(new Runnable() {
			@Override
			public void run() {
				dateText.setText(date);
				dateText.invalidate();
				selectedDate = initialDate;
			}
		});
	}
	
	/**
	 * record last known state
	 * @see android.widget.LinearLayout#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
	}
	
	/**
	 * forget the dialog; the saved dialog state is only cleared while
	 * the view is attached to a window
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		wheelDialog = null;
		if (!detached) {
			setDialogPref(false);
		}
	}
	
	/**
	 * react to clicks to previous and next button.<br/>
	 * click on text field shows a wheel which is used to pick a date.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(previousButton)) {
			if (listener != null) {
				listener.onPreviousClicked(v);
			}
		} else if (v.equals(nextButton)) {
			if (listener != null) {
				listener.onNextClicked(v);
			}
		} else if (v.equals(dateText)) {
			// A tap while a picker is already open does nothing.
			if (wheelDialog == null) {
				Calendar cal = CalendarUtils.getCalendar();
				// Needs selectedDate, which setDateText must already have set.
				cal.setTime(selectedDate);
				
				wheelDialog = new DatePickerDialog(this, hintText, false, cal.getTimeInMillis(), selectionMode, dialogSettings);
				wheelDialog.setOnDismissListener(this);
				wheelDialog.setOnShowListener(this);
				wheelDialog.show();
			}
		}
	}
	
	/**
	 * restore dialog after device was rotated
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change triggers a restore, and it is posted so that it runs
		// after this callback returns.
		if (lastOrientation != newConfig.orientation) {
			post(new Runnable() {
				@Override
				public void run() {
					restoreDialog();
				}
			});
		}
		lastOrientation = newConfig.orientation;
	}
	
	/**
	 * check if view has dialogs to destroy
	 * @see android.widget.LinearLayout#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Set before the dismissal is posted, so the resulting onDismiss leaves showDialog true in
		// the preferences.
		detached  = true;
		if (wheelDialog != null) {
			post(new Runnable() {
				@Override 
				public void run() {
					// Checked again because the dialog may have been dismissed and set to null
					// before the runnable runs.
					if(wheelDialog != null) {
						wheelDialog.dismiss();
					}
				}
			});
		}  
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Same bookkeeping as onCancel.
		wheelDialog = null;
		if (!detached) {
			setDialogPref(false);
		}
	}
	
	/**
	 * register dialog show event and handle rotation with saved pref
	 */
	@Override
	public void onShow(DialogInterface dialog) {
		// Also saves the dialog's current selected time.
		setDialogPref(true);
	}
	
	/**
	 * Indicate current day with border and change color of the date text
	 * @param isCurrentDay indicate if border should be shown or not
	 */
	public void setCurrentDayColor(final boolean isCurrentDay) {
		dateText.post(new Runnable() {
			@Override
			public void run() {
				// The current day gets the anchor color as text color plus a 2.0 stroke border.
				// Otherwise the style color comes back and the background is removed.
				if (isCurrentDay) {
					dateText.setTextColor(colorScheme.getAnchorColor());
					ShapeDrawable stroke = ViewStyleHelper.createStrokeDrawable(colorScheme.getAnchorColor(), 2.0f);
					ViewUtils.setBackgroundDrawable(dateText, stroke);

				} else {
					dateText.setTextColor(textStyle.getColor());
					dateText.setBackgroundResource(0);
				}
			}
		});
	}
	
	public void setDateSelectionListener(DateSelectionListener listener) {
		this.listener = listener;
	}
	
	public interface DateSelectionListener {
		public void onPreviousClicked(View v);
		public void onNextClicked(View v);
		public void onDateSelected(Date date);
	}
}
