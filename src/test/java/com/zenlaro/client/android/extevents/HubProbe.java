package com.zenlaro.client.android.extevents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's external-event hub, bound as Android binds it: the one the host runs for the
 * launcher (AppSession) if there is one, else a new one. Services reach it through the EXT_EVENT
 * action; a probe registered with it collects what the hub forwards.
 */
public class HubProbe {

    public final IBinder hub;
    public final List<Message> received = new ArrayList<>();

    public HubProbe(Application app) throws Exception {
        Intent explicit = new Intent(app, ExternalEventListenerService.class);
        final IBinder[] bound = new IBinder[1];
        app.bindService(explicit, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        hub = bound[0] != null ? bound[0] : Robolectric.setupService(ExternalEventListenerService.class).onBind(explicit);
        ComponentName name = new ComponentName(app, ExternalEventListenerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(explicit, name, hub);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.zenlaro.client.android.EXT_EVENT").setPackage(app.getPackageName()), name, hub);
        Message register = Message.obtain(null, 1111);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        new Messenger(hub).send(register);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first message forwarded, waiting up to 5 s; null if none came. */
    public Message await() throws InterruptedException {
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return received.isEmpty() ? null : received.get(0);
    }
}
