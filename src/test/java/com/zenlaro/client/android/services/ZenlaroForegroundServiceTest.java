package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ZenlaroForegroundServiceTest {

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
    }

    @Test
    public void statusNotificationFollowsClientAndPushState() throws Exception {
        // bound as the splash activity binds it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZenlaroForegroundService.class)
                .putExtra(ZenlaroForegroundService.channelNameKey, "Background services")
                .putExtra(ZenlaroForegroundService.clientActiveTextKey, "Client active")
                .putExtra(ZenlaroForegroundService.pushActiveTextKey, "Push active")
                .putExtra(ZenlaroForegroundService.stopServiceTextKey, "Stop");
        ServiceController<ZenlaroForegroundService> controller = Robolectric.buildService(ZenlaroForegroundService.class, intent).create();
        ZenlaroForegroundService service = controller.get();
        IBinder binder = service.onBind(intent);

        Notification shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(20);
            shown = shadowOf(service).getLastForegroundNotification();
        }
        assertNotNull(shown);
        assertEquals(321, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Client active,\nPush active", text(shown));
        assertEquals("Stop", String.valueOf(shown.actions[0].title));

        // client active, push off: the client text alone
        new Messenger(binder).send(Message.obtain(null, 10, 13, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification update = shadowOf(service.getSystemService(android.app.NotificationManager.class)).getNotification(321);
        assertEquals("Client active", text(update));

        // client gone, push off: the service stops itself
        new Messenger(binder).send(Message.obtain(null, 11, 13, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
