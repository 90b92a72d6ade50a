/*
 * Reads the device's current battery, network and screen state through Android system services and
 * turns each into a simple value: a BatteryStatus, a job-library network type, or a screen-off
 * flag. The methods are static, share no state and can be called in any order.
 */
package app.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.evernote.android.job.JobRequest;

import network.NetworkMetering;

public final class DeviceStatus {

    @TargetApi(17)
    public static BatteryStatus getBatteryStatus(Context context) {
        // Registering a null receiver for the sticky battery broadcast only returns its last value
        // without subscribing, so nothing has to be unregistered afterwards.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return BatteryStatus.UNKNOWN;
        }

        int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level becomes a fraction of the scale, e.g. a raw level of 50 on a scale of 100
        // gives 0.5.
        float level = (float) rawLevel / scale;
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        // Wireless charging is recognised only from API 17, where that plug constant exists; any
        // other plug value, including 0 for unplugged, counts as not charging.
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && status == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        return new BatteryStatus(isCharging, level);
    }

    public static JobRequest.NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo;
        try {
            networkInfo = cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            // Any failure while reading the active network falls back to ANY, the same result as
            // having no connection.
            return JobRequest.NetworkType.ANY;
        }

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // Unmetered takes priority over roaming; a metered network maps to CONNECTED when
            // roaming and to NOT_ROAMING otherwise.
            if (!NetworkMetering.isActiveNetworkMetered(cm)) {
                return JobRequest.NetworkType.UNMETERED;
            } else if (networkInfo.isRoaming()) {
                return JobRequest.NetworkType.CONNECTED;
            } else {
                return JobRequest.NetworkType.NOT_ROAMING;
            }
        }

        return JobRequest.NetworkType.ANY;
    }

    public static boolean isScreenOff(Context context) {
        boolean screenOff;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Newer APIs are tried first: API 23 adds idle mode, API 20 provides isInteractive, and
        // older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Doze mode counts as screen off as well.
            screenOff = powerManager.isDeviceIdleMode() || !powerManager.isInteractive();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOff = !powerManager.isInteractive();
        } else {
            screenOff = !powerManager.isScreenOn();
        }
        return screenOff;
    }

    public static boolean isDisabled() {
        return false;
    }
}
