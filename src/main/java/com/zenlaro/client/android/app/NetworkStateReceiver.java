/*
 * Reacts to connectivity broadcasts by keeping the push service matched to the device's network
 * state. Each onReceive gathers the types of the connected networks; with none, it clears the
 * stored list and stops push if its listener is active. With some, it records a change time at
 * most once every 30 seconds, then compares the list with the one stored in SharedPreferences, and
 * on a difference stores it and, after a 10 second delay, restarts push service and alarm. The
 * stored list and time are the only state kept between broadcasts.
 */
package com.zenlaro.client.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import push.PushManager;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Preference keys: the last seen list of connected types as text, and the time in milliseconds
     * of the last recorded change.
     */
    private final String statesListKey = "NETWORK_STATES_LIST";
    private final String lastChangeKey = "LAST_NETWORK_CHANGE_TIME";
    private static final String TAG = NetworkStateReceiver.class.getSimpleName();

    private final long changeThrottleMillis = 30000;

    private void handleNoNetworks(Context context) {
        if (PushManager.isListenerActive(context)) {
            PushManager.cancelAlarm(context);
            PushManager.stopPushService(context);
        }
    }

    /**
     * Returns an empty list, never null, when nothing is connected or when the lookup throws;
     * types already added before an exception are kept. From Lollipop on it walks getAllNetworks,
     * otherwise the older getAllNetworkInfo array.
     */
    private static List<Integer> getConnectedNetworkTypes(Context context) {
        List<Integer> connectedNetworkTypes = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (Network net : cm.getAllNetworks()) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(net);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        connectedNetworkTypes.add(networkInfo.getType());
                    }
                }
            } else {
                if (cm != null) {
                    NetworkInfo[] allNetworkInfos = cm.getAllNetworkInfo();
                    if (allNetworkInfos != null) {
                        for (NetworkInfo ni : allNetworkInfos) {
                            if (ni.getState() == NetworkInfo.State.CONNECTED) {
                                connectedNetworkTypes.add(ni.getType());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        return connectedNetworkTypes;
    }

    // Hook for when any network becomes available; currently does nothing.
    private void onAnyNetworkEnabled() {
    }

    private void scheduleNetworkRecheck(final Context context) {
        // The Handler is tied to the looper of the thread calling onReceive. After 10 seconds push
        // is fully restarted, but only if its listener is still active then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "New network enabled!");
                if (PushManager.isListenerActive(context)) {
                    PushManager.cancelAlarm(context);
                    PushManager.stopPushService(context);
                    PushManager.startPushService(context);
                    PushManager.scheduleRepeatingAlarm(context, 0, false);
                }
            }
        }, 10000/*10seconds*/);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences pref = context.getSharedPreferences("NETWORK_STATE_CHANGED", 0);
        SharedPreferences.Editor edit = pref.edit();

        List<Integer> connectedNetworkTypes = getConnectedNetworkTypes(context);
        if (connectedNetworkTypes == null || connectedNetworkTypes.size() == 0) {
            // Clearing the stored list makes the next connection differ from it, so a reconnect
            // always schedules a restart.
            edit.putString(statesListKey, "");
            edit.commit();
            handleNoNetworks(context);
        } else {
            String networksAvailable = connectedNetworkTypes.toString();

            String networkTypesPrevious = pref.getString(statesListKey, "");
            long lastNetworkChange = pref.getLong(lastChangeKey, 0);
            long currentTime = System.currentTimeMillis();

            // Example: a change recorded 20 s ago fails this test, so the stored time is not
            // updated and rapid changes keep the first time until 30 s pass.
            if (currentTime - lastNetworkChange > changeThrottleMillis) { // was it longer than 30 seconds ago?
                Log.i(TAG, "Any network enabled");
                edit.putLong(lastChangeKey, currentTime);
                edit.putBoolean("NETWORK_STATE_CHANGED", true);
                edit.commit();
                onAnyNetworkEnabled();
            }
            // The lists are compared as text such as "[1, 0]", so the same types found in a
            // different order, like "[0, 1]", count as a change.
            if (networksAvailable.toLowerCase().equals(networkTypesPrevious.toLowerCase())) {
                return;//Same situation, do nothing
            } else {
                edit.putString(statesListKey, networksAvailable);
                edit.commit();
                Log.i(TAG, "new network enabled");
                scheduleNetworkRecheck(context);
            }
        }
    }
}
