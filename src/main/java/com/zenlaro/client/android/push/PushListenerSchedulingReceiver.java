/*
 * When the push listener is active, schedules a repeating alarm with argument 30. The last flag is
 * true only for a boot-completed broadcast.
 */
package com.zenlaro.client.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.StringUtil;

import push.PushManager;

public class PushListenerSchedulingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.isListenerActive(context)) {
            PushManager.scheduleRepeatingAlarm(context, 30, intent != null && StringUtil.equalsNullSafe(intent.getAction(), "android.intent.action.BOOT_COMPLETED"));
        }
    }
}
