package app.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

import callbacks.DialogDismissListener;
import callbacks.ProgressListener;

/**
 * Stand-in for the wheel date/time picker dialog of the jzxiang pickerview library, which is not
 * served. Shows the platform date and/or time pickers as the mode asks, and on confirm hands the
 * picked time in milliseconds to the listener.
 */
public class DateValue extends DialogFragment {

    private ProgressListener listener;
    private String title;
    private String confirmText;
    private DateFormatMode mode = DateFormatMode.ALL;
    private long currentTime = System.currentTimeMillis();
    private long selectedTime;
    private DialogDismissListener dismissListener;
    private DialogInterface.OnShowListener showListener;

    public static class Builder {
        private final DateValue value = new DateValue();

        public Builder setListener(ProgressListener listener) { value.listener = listener; return this; }
        public Builder setButtonDrawable(Drawable drawable) { return this; }
        public Builder setTheme(Object theme) { return this; }
        public Builder setConfirmText(String text) { value.confirmText = text; return this; }
        public Builder setTitle(String title) { value.title = title; return this; }
        public Builder setCancelable(boolean cancelable) { value.setCancelable(cancelable); return this; }
        public Builder setCurrentTime(long time) { value.currentTime = time; return this; }
        public Builder setMode(DateFormatMode mode) { if (mode != null) value.mode = mode; return this; }
        public Builder setWeekLabel(String label) { return this; }
        public Builder setBackgroundColor(int color) { return this; }
        public Builder setForegroundColor(int color) { return this; }
        public Builder setOverDayColor(int color) { return this; }
        public DateValue build() { value.selectedTime = value.currentTime; return value; }
    }

    public void setDismissListener(DialogDismissListener listener) { this.dismissListener = listener; }

    public void setShowListener(DialogInterface.OnShowListener listener) { this.showListener = listener; }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    public long getSelectedTime() {
        return selectedTime;
    }

    private boolean hasDate() {
        return mode != DateFormatMode.HOURS_MINS;
    }

    private boolean hasTime() {
        return mode == DateFormatMode.ALL || mode == DateFormatMode.HOURS_MINS || mode == DateFormatMode.MONTH_DAY_HOUR_MIN;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = hasDate() ? new DatePicker(getActivity()) : null;
        final TimePicker timePicker = hasTime() ? new TimePicker(getActivity()) : null;
        if (datePicker != null) {
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            layout.addView(datePicker);
        }
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
            layout.addView(timePicker);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setView(layout)
                .setPositiveButton(confirmText != null ? confirmText : "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (datePicker != null) {
                            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        }
                        if (timePicker != null) {
                            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                            calendar.set(Calendar.MINUTE, timePicker.getMinute());
                        }
                        pick(calendar.getTimeInMillis());
                    }
                }).create();
        dialog.setOnShowListener(showListener);
        return dialog;
    }

    /** Takes a picked time and reports it to the listener. */
    public void pick(long time) {
        selectedTime = time;
        if (listener != null) {
            listener.onProgress(this, time);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
