package com.zenlaro.client.android.extevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The hub between the client and other apps: bound clients get every event until they leave. */
@RunWith(RobolectricTestRunner.class)
public class ExternalEventHubTest {

    private static Messenger collector(final List<Message> into) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                into.add(Message.obtain(msg));
            }
        });
    }

    private static void send(Messenger hub, int what, Messenger replyTo, String json) throws Exception {
        Message msg = Message.obtain(null, what, 9, 0);
        msg.replyTo = replyTo;
        if (json != null) {
            Bundle data = new Bundle();
            data.putString("JSON", json);
            msg.setData(data);
        }
        hub.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsReachTheRegisteredClientsUntilTheyLeave() throws Exception {
        IBinder binder = Robolectric.setupService(ExternalEventListenerService.class).onBind(new Intent());
        Messenger hub = new Messenger(binder);
        List<Message> client = new ArrayList<>();
        List<Message> otherApp = new ArrayList<>();
        Messenger clientMessenger = collector(client);
        Messenger otherAppMessenger = collector(otherApp);

        send(hub, 1111, clientMessenger, null);
        send(hub, 555, otherAppMessenger, "{\"barcode\":\"4006381333931\"}");
        assertEquals(1, client.size());
        assertEquals(555, client.get(0).what);
        assertEquals(9, client.get(0).arg1);
        assertEquals("{\"barcode\":\"4006381333931\"}", client.get(0).getData().getString("JSON"));
        // the client answers the sender directly
        client.get(0).replyTo.send(Message.obtain(null, 555, 9, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, otherApp.size());
        assertEquals(1, otherApp.get(0).arg2);

        send(hub, 2222, clientMessenger, null);
        send(hub, 556, otherAppMessenger, "{}");
        assertEquals(1, client.size());
    }
}
