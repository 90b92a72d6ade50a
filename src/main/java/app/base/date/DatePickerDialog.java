/*
 * Adapts a DateValue picker to the PickerDialog interface, so DateEditText can open one picker for
 * a date, a time or both, chosen by the DateFormatMode passed in. The constructor builds the
 * DateValue from the theme's provider icons, the theme's brush color and localized texts. It then
 * registers this object as the DateValue's dismiss and show listener, so those callbacks pass
 * through onDismiss and onShow to whatever listeners were set here. The ProgressListener goes
 * straight to the builder; this class itself only reads the picked value through getSelectedTime.
 */
package app.base.date;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import app.model2.Provider;
import app.model2.Theme;

import app.core2.ZenlaroClientProxy;

import app.text2.TextCodec;

import app.ui.style.ViewFactory;

import app.date.DateFormatMode;

import callbacks.DialogDismissListener;
import callbacks.ProgressListener;

import app.date.DateValue;

/**
 * A wrapper around a {@code DateValue}. The same dialog is used for date, time and
 * date-time selection.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DatePickerDialog implements PickerDialog, DialogDismissListener, DialogInterface.OnShowListener {

    /**
     * Set by setOnDismissListener; onDismiss calls it without a null check, so it must be set
     * before the picker can be dismissed, as DateEditText.showDialog does before calling show.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Optional; onShow skips the call when this is null.
     */
    private DialogInterface.OnShowListener showListener;

    private DateValue dialog;

    public DatePickerDialog(final ProgressListener listener, final String title, final boolean cancelable, final long time, final DateFormatMode dateFormatMode, final Theme theme) {
        final TextCodec localizer = ZenlaroClientProxy.getInstance().getLocalizer();
        final String cancelString = localizer.strip("command-ok");

        final Provider provider = theme.getProvider();

        // The provider's two icons, fetched with false and with true, become the two states of the
        // button drawable.
        final StateListDrawable drawable = ViewFactory.createBitmapStateDrawable((Bitmap) provider.getIcon(false), (Bitmap) provider.getIcon(true));

        final int fgColor = theme.getBrush().getColor();
        // Both derived colors keep the red, green and blue of fgColor, because the low 24 bits of
        // each mask are all set, and only lower the alpha byte: for fgColor 0xFF336699,
        // backgroundColor is 0x4F336699 and overDayColor is 0x2F336699.
        final int backgroundColor = fgColor & 0x4fffffff;
        final int overDayColor = fgColor & ~0xd0000000;


        this.dialog = new DateValue.Builder().setListener(listener).setButtonDrawable(drawable).setTheme(theme).setConfirmText(cancelString).setTitle(title)
                .setCancelable(cancelable).setCurrentTime(time).setMode(dateFormatMode).setWeekLabel(localizer.strip("calendar-calendarweek"))
                .setBackgroundColor(backgroundColor).setForegroundColor(fgColor).setOverDayColor(overDayColor).build();
        // Registering this wrapper rather than the caller's listeners lets those listeners be set
        // or replaced later through setOnDismissListener and setOnShowListener.
        dialog.setDismissListener(this);
        dialog.setShowListener(this);
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void show() {
        // Shows through the current activity's fragment manager with an empty tag, so
        // ZenlaroClientProxy must hold an activity at the moment show is called.
        dialog.show(ZenlaroClientProxy.getInstance().getActivity().getFragmentManager(), "");
    }

    @Override
    public long getSelectedTime() {
        return dialog.getSelectedTime();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissListener.onDismiss(dialog);
    }

    @Override
    public void setCancelable(boolean newValue) {
        dialog.setCancelable(newValue);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (showListener != null) {
            showListener.onShow(dialog);
        }
    }

    @Override
    public void setEnabledState(boolean enabled) {
    }
}
