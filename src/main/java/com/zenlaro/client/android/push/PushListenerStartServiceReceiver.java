/*
 * Starts the push service on any broadcast it receives, ignoring an IllegalStateException thrown
 * by that start call.
 */
package com.zenlaro.client.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import push.PushManager;

public class PushListenerStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PushManager.startPushService(context);
        } catch (IllegalStateException e) {
        }
    }
}
