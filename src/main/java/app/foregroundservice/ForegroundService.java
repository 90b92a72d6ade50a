/*
 * Runs as a started, unbound service that keeps an ongoing notification up while it lives. On API
 * 23 and above, onCreate promotes it to the foreground; it then starts a background HandlerThread
 * whose looper backs ServiceHandler. Each onStartCommand posts its start id to that handler, which
 * takes the message and ignores it. The notification's Stop action sends an intent back to this
 * same service, and onStartCommand recognises it by its action and answers with stopSelf.
 * onDestroy then removes the notification and quits the looper.
 */
package app.foregroundservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.zenlaro.client.android.app.demo.R;

import app.util2.AppUtils;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that shows a persistent notification while it is running.
 */
public class ForegroundService extends Service {

    private ServiceHandler handler;

    /**
     * Marks the Stop button's intent; onStartCommand compares each incoming action against it.
     */
    private final String stopAction = "StopServiceAction";

    private Notification buildNotification(final String contentText) {

        final String appName = AppUtils.getAppLabel(this);

        // Targets this same service class, so PendingIntent.getService delivers the Stop button's
        // intent to onStartCommand.
        final Intent notificationIntent = new Intent(this, getClass());
        notificationIntent.setAction(stopAction);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "ForegroundServiceChannelId")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(appName)
                        .bigText(contentText)
                )
                .setLargeIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? BitmapFactory.decodeResource(getResources(), R.drawable.app_icon) : null)
                .setSmallIcon(R.drawable.i99)
                .setShowWhen(false)
                .setOngoing(true)
                .setContentText(contentText)
                .setGroup("ForegroundServiceChannelGroupId")
                .addAction(R.drawable.i437, "Stop",
                        PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOnlyAlertOnce(true);

        // A separate content title is set only below API 24; from API 24 on, the title comes from
        // the BigTextStyle alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentTitle(appName);
        }

        return builder.build();
    }

    private Notification buildDefaultNotification() {
        return buildNotification("External Service is active");
    }

    private void startHandlerThread() {
        final HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);

        // The thread has to be started first, because getLooper waits for the started thread to
        // create its looper.
        thread.start();

        final Looper serviceLooper = thread.getLooper();
        handler = new ServiceHandler(serviceLooper);
    }

    private void sendStartMessage(final int startId) {
        // handler is created in onCreate, which the system runs before any onStartCommand, so it
        // is already set here.
        final Message message = handler.obtainMessage();
        message.arg1 = startId;
        handler.sendMessage(message);
    }

    private void startForegroundNotification() {
        // Below API 23, startForeground is not called, and the service runs without the foreground
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startForeground(5487, buildDefaultNotification());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        startHandlerThread();
    }

    @Override
    public void onDestroy() {
        // stopForeground(true) also removes the notification, and quitting the looper ends the
        // handler thread; any exception is logged instead of thrown.
        try {
            super.onDestroy();
            stopForeground(true);
            handler.getLooper().quit();
        } catch (Exception e) {
            Log.e("ForegroundService", "Error during onDestroy", e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The notification's stop action comes back here.
        if (intent != null && stopAction.equals(intent.getAction())) {
            stopSelf();
            // Not sticky, so the system does not recreate the service after this stop request.
            return START_NOT_STICKY;
        }
        sendStartMessage(startId);
        // START_STICKY lets the system recreate the service after it is killed. A null intent on
        // restart is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null refuses binding, so clients can only start and stop the service.
        return null;
    }

    /**
     * A static nested class holds no reference to the service instance; every message posted to it
     * is taken off the queue and ignored.
     */
    private static final class ServiceHandler extends Handler {

        public ServiceHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
        } // nothing to handleMessage here
    }
}
