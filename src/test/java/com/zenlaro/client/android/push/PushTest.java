package com.zenlaro.client.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.core2.BaseSplashActivity;
import app.run.AppSession;
import push.PushManager;
import server.PushServer;
import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushBecomesANotificationThatOpensItsSynevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long secret = 4711L;
        // push data as the sync hands it over (NetworkConnection.reportProgress), push switched on
        PushManager.setPushServiceData(app, secret, "localhost", 42L, 7, 9);
        PushManager.setUsePush(app, true);

        try (PushServer server = new PushServer(PushServer.PORT, secret)) {
            // boot: the scheduling receiver arms the alarm; the alarm starts the listener
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(PushListenerService.class.getName(), start.getComponent().getClassName());
            PushListenerService listener = Robolectric.buildService(PushListenerService.class, start).create()
                    .startCommand(0, 1).get();

            PushServer.Registration registration = server.awaitRegistration(10000);
            assertNotNull(registration);
            assertEquals(42L, registration.userId);
            assertEquals(7, registration.installId);
            assertEquals(9, registration.deviceId);

            server.sendPush(PushServer.notificationOf(new File("stubs/sample-sync"), 100));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 200 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            listener.stopListening();

            Notification shown = shadowOf(notifications).getNotification(100);
            assertNotNull(shown);
            assertEquals("Customer visit", String.valueOf(shown.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)));
            // dismissed, it no longer counts
            assertEquals(1, listener.addEvent(false, true));
            shown.deleteIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, listener.addEvent(false, true));

            // its tap reaches the launcher (single top), running on its main menu, and opens the synevel
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(AppSession.LAUNCHER, tap.getComponent().getClassName());
            AppSession session = AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
            session.back();
            session.waitForSync();
            ((BaseSplashActivity) session.activity()).onNewIntent(tap);
            session.waitForSync();
            assertTrue(session.texts().toString(), session.texts().contains("Name of the customer"));
        } finally {
            SyncServer.stop();
        }
    }
}
