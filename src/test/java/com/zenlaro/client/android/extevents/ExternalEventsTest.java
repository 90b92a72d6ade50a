package com.zenlaro.client.android.extevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ExternalEventsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    /** Another app sends event 555 with its JSON through the hub and waits for the reply code. */
    private static int send(IBinder hub) throws Exception {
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
        return replies.get(0).arg2;
    }

    @Test
    public void eventFromAnotherAppIsAnsweredByTheClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        // the hub the client bound at start-up
        IBinder hub = new HubProbe(app).hub;

        // an event no request of the client announced: unexpected source
        assertEquals(-2, send(hub));
        // announced, as a script's request announces the id its answer comes under (ConnectModule)
        ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory().getDispatcher().acknowledge(555);
        assertEquals(1, send(hub));
        // the same answer again is a repeat
        assertEquals(-1, send(hub));
    }

    @Test
    public void launcherActionsOfAnotherAppOpenItsCategoryOrSynevelAndReturnToIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = tmp.newFolder("sync");
        AppSession.writeSynevel(data, 200, "name=Count pallets\nmenu=Stock\nquestions=1\n"
                + "q1.type=3\nq1.title=Pallets\nq1.answers=1\nq1.a1.text=Count\nq1.a1.next=-1\n");
        Files.copy(new File("stubs/sample-sync/synevels/101.properties").toPath(), new File(data, "synevels/101.properties").toPath());
        // the other app, which names itself for the way back
        String caller = "com.example.caller";
        ResolveInfo callerMain = new ResolveInfo();
        callerMain.activityInfo = new ActivityInfo();
        callerMain.activityInfo.packageName = caller;
        callerMain.activityInfo.name = caller + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(caller), callerMain);
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        // past the first start's language choice and sync, to the main menu
        session.back();
        session.waitForSync();
        BaseSplashActivity client = (BaseSplashActivity) session.activity();
        assertFalse(session.texts().contains("Count pallets"));

        // the launcher (single top) is asked for a menu folder, by name or as a whole path
        client.onNewIntent(new Intent("category").putExtra("sp_category", "Stock").putExtra("sp_callbackPackage", caller));
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Count pallets"));
        session.back();
        assertFalse(session.texts().contains("Count pallets"));
        client.onNewIntent(new Intent("categoryForce").putExtra("sp_category", new String[] {"Stock"})
                .putExtra("sp_callbackPackage", caller));
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Count pallets"));

        // for a synevel, run to its end, after which the other app is opened again
        client.onNewIntent(new Intent("executeforce").putExtra("sp_synevelId", 200).putExtra("sp_callbackPackage", caller));
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Pallets"));
        session.type("12");
        session.tap("[FB_RB]");
        session.waitForSync();
        Intent back = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            back = caller.equals(started.getPackage()) ? started : back;
        }
        assertNotNull(session.texts().toString(), back);
        client.onNewIntent(new Intent("execute").putExtra("sp_synevelId", 101).putExtra("sp_callbackPackage", caller));
        session.waitForSync();
        assertTrue(session.texts().toString(), session.texts().contains("Article number"));
    }
}
