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
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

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
        // push host (38); it hands them to the push data (NetworkConnection.updatePushData)
        AppSession session = AppSession.launch(SyncServer.start(AppSession.copySample(tmp.getRoot()), 0));
        session.back();
        session.waitForSync();
        app.manager.AppSettings settings = ((BaseSplashActivity) session.activity()).getStartupDelegate().getManagerFactory().getOptionStore();
        long secret = PushManager.getSecret(app);
        long userId = PushManager.getUserId(app);
        assertTrue(userId > 0 && userId == settings.getParticipantId() && secret == settings.getSecret());
        assertEquals("127.0.0.1", PushManager.getPushHostAddress(app));
        // with the install id and device token the start-up keeps (store slots 2 and 1)
        assertTrue(PushManager.getInstallId(app) == settings.getInstallId() && PushManager.getDeviceId(app) == settings.getDeviceId()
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
    /** Waits for the notification of that id. */
    private static Notification awaitNotification(NotificationManager notifications, int id) throws Exception {
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(id) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shadowOf(notifications).getNotification(id));
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void aPushedSynevelTheClientDoesNotHoldIsListedAndItsTapOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = AppSession.copySample(tmp.getRoot());
        AppSession session = AppSession.launch(SyncServer.start(data, 0));
        session.back();
        session.waitForSync();
        // new on the server after the client's sync
        String pallets = "questions=1\nq1.type=3\nq1.title=Pallets\nq1.answers=1\nq1.a1.text=Count\nq1.a1.next=-1\n";
        AppSession.writeSynevel(data, 106, "name=Pallet count\n" + pallets);
        PushManager.setUsePush(app, true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the listener the running client bound, started as its alarm starts it
        final PushListenerService[] bound = new PushListenerService[1];
        app.bindService(new Intent(app, PushListenerService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((PushListenerService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        PushListenerService listener = bound[0];
        try (PushServer server = new PushServer(PushServer.PORT, PushManager.getSecret(app))) {
            listener.onStartCommand(new Intent(app, PushListenerService.class), 0, 1);
            assertNotNull(server.awaitRegistration(10000));
            // warm: the client takes the push, lists it and notifies; the tap opens it (after
            // fetching it)
            server.sendPush(PushServer.notificationOf(data, 106));
            Notification shown = awaitNotification(notifications, 106);
            session.waitForSync();
            assertTrue(session.texts().toString(), session.texts().contains("Pallet count"));
            ((BaseSplashActivity) session.activity()).onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
            session.waitForSync();
            assertTrue(session.texts().toString(), session.texts().contains("Pallets"));

            // cold: with the client away (paused), the listener notifies; the tap starts the client
            listener.setReplyMessenger(null);
            AppSession.writeSynevel(data, 107, "name=Crate count\n" + pallets.replace("Pallets", "Crates"));
            server.sendPush(PushServer.notificationOf(data, 107));
            shown = awaitNotification(notifications, 107);
            listener.stopListening();
            AppSession cold = AppSession.launch(SyncServer.getBaseUrl() + "/sync", shadowOf(shown.contentIntent).getSavedIntent());
            // the tap's event comes half a second after the start
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            cold.waitForSync();
            assertTrue(cold.texts().toString(), cold.texts().contains("Crates"));
        } finally {
            SyncServer.stop();
        }
    }
}
