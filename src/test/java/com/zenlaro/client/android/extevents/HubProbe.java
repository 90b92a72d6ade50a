package com.zenlaro.client.android.extevents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's external-event hub, bound as Android binds it (by the client and, through the
 * EXT_EVENT action, by services), with a probe registered that collects what the hub forwards.
 */
public class HubProbe {

    public final IBinder hub;
    public final List<Message> received = new ArrayList<>();

    public HubProbe(Application app) throws Exception {
        hub = Robolectric.setupService(ExternalEventListenerService.class).onBind(new Intent());
        ComponentName name = new ComponentName(app, ExternalEventListenerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ExternalEventListenerService.class), name, hub);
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
