package app.base.date;

import android.content.DialogInterface;

/**
 * Dialog used by {@link DateEditText} to pick a date, a time or both.
 */
public interface PickerDialog {

    boolean isShowing();

    void show();

    long getSelectedTime();

    /**
     * Implementations may ignore this. DatePickerDialog does.
     */
    void setEnabledState(boolean newValue);

    void dismiss();

    void setCancelable(boolean newValue);

    /**
     * Receives the dismissal of the underlying dialog.
     */
    void setOnDismissListener(DialogInterface.OnDismissListener listener);

    void setOnShowListener(DialogInterface.OnShowListener listener);

}
