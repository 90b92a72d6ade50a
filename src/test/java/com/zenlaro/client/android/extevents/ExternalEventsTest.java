package com.zenlaro.client.android.extevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import app.core2.BaseSplashActivity;
import app.run.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ExternalEventsTest {

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    @Test
    public void eventFromAnotherAppIsAnsweredByTheClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        // the hub the client bound at start-up
        IBinder hub = new HubProbe(app).hub;

        // another app sends event 555 with its JSON and waits for the reply code
        final List<Message> replies = new ArrayList<>();
        Message event = Message.obtain(null, 555, 0, 0);
        Bundle data = new Bundle();
        data.putString("JSON", "{\"barcode\":\"4006381333931\"}");
        event.setData(data);
        event.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        new Messenger(hub).send(event);
        for (int i = 0; i < 200 && replies.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertEquals(1, replies.size());
        assertEquals(555, replies.get(0).what);
        // -3: the client was not ready to take the event
        assertNotEquals(-3, replies.get(0).arg2);
    }

    @Test
    public void executeActionOfAnotherAppStartsTheSynevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        // past the first start's language choice and sync, to the main menu
        session.back();
        session.waitForSync();
        // another app asks the launcher (single top) to run synevel 101 and names itself for the way back
        ((BaseSplashActivity) session.activity()).onNewIntent(new Intent("execute")
                .putExtra("sp_synevelId", 101).putExtra("sp_callbackPackage", app.getPackageName()));
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Article number"));
    }
}
