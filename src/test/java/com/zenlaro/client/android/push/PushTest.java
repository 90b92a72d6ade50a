package com.zenlaro.client.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pushBecomesANotificationThatOpensItsSynevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the first sync assigns the device its participant and secret (28) and the server's host as
        // push host (38); it hands them to the push data (NetworkConnection.reportProgress)
        AppSession session = AppSession.launch(SyncServer.start(AppSession.copySample(tmp.getRoot()), 0));
        session.back();
        session.waitForSync();
        app.manager.AppSettings settings = ((BaseSplashActivity) session.activity()).getClientSession().getManagerFactory().getOptionStore();
        long secret = PushManager.getSecret(app);
        long userId = PushManager.getUserId(app);
        assertTrue(userId > 0 && userId == settings.getParticipantId() && secret == settings.getSecret());
        assertEquals("127.0.0.1", PushManager.getPushHostAddress(app));
        // with the install id and device token the start-up keeps (store slots 2 and 1)
        assertTrue(PushManager.getInstallId(app) == settings.unusedFieldCopy() && PushManager.getDeviceId(app) == settings.mainMenuTitleCopy()
                && PushManager.getInstallId(app) != 0 && PushManager.getDeviceId(app) != 0);
        shadowOf(app).clearStartedServices();
        // push switched on
        PushManager.setUsePush(app, true);

        try (PushServer server = new PushServer(PushServer.PORT, secret)) {
            // boot: the scheduling receiver arms the alarm; the alarm starts the listener
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // the push alarm (beside the launcher's restart alarm)
            PendingIntent alarm = shadowOf(alarms).getScheduledAlarms().stream().map(a -> a.operation)
                    .filter(o -> PushListenerStartServiceReceiver.class.getName().equals(shadowOf(o).getSavedIntent().getComponent().getClassName()))
                    .findFirst().orElse(null);
            assertNotNull(alarm);
            alarm.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(PushListenerService.class.getName(), start.getComponent().getClassName());
            PushListenerService listener = Robolectric.buildService(PushListenerService.class, start).create()
                    .startCommand(0, 1).get();

            PushServer.Registration registration = server.awaitRegistration(10000);
            assertNotNull(registration);
            assertEquals(userId, registration.userId);
            assertEquals(PushManager.getInstallId(app), registration.installId);
            assertEquals(PushManager.getDeviceId(app), registration.deviceId);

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
            // dismissed, it no longer counts (beside the synced synevels' entries)
            int counted = listener.addEvent(false, true);
            shown.deleteIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(counted - 1, listener.addEvent(false, true));

            // its tap reaches the launcher (single top), running on its main menu, and opens the synevel
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(AppSession.LAUNCHER, tap.getComponent().getClassName());
            ((BaseSplashActivity) session.activity()).onNewIntent(tap);
            session.waitForSync();
            assertTrue(session.texts().toString(), session.texts().contains("Name of the customer"));
        } finally {
            SyncServer.stop();
        }
    }
}
