/*
 * Keeps the app in the foreground with an ongoing notification whose text follows messages from a
 * bound client. onCreate starts a handler thread. onBind reads the channel name and texts from the
 * intent extras, creates the notification channel, posts a message that makes the handler thread
 * call startForeground, and returns the Messenger binder. Client messages arrive on the
 * constructor's handler and either replace the notification or stop the service; the
 * notification's stop button comes back through onStartCommand. All notifications use id 321, so
 * each update replaces the same notification.
 */
package com.zenlaro.client.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.Log;

import app.util2.AppUtils;

import com.zenlaro.client.android.app.demo.R;

import androidx.core.app.NotificationCompat;

public class ZenlaroForegroundService extends Service {

    /**
     * Extra names that binding clients use to pass the notification texts to onBind.
     */
    public static String channelNameKey                 = "KEY_FOREGROUND_NOTIFICATION_CHANNEL_NAME";
    public static String titleTextKey                   = "KEY_FOREGROUND_NOTIFICATION_TITLE_TEXT";
    public static String clientActiveTextKey            = "KEY_FOREGROUND_NOTIFICATION_CLIENT_ACTIVE_TEXT";
    public static String pushActiveTextKey              = "KEY_FOREGROUND_NOTIFICATION_PUSH_ACTIVE_TEXT";
    public static String stopServiceTextKey             = "KEY_FOREGROUND_NOTIFICATION_STOP_SERVICE_TEXT";

    private final String tag                            = getClass().getSimpleName();
    /**
     * Action that the notification's stop button sends back to this service.
     */
    private final String stopServiceAction              = "StopServiceAction";

    private Looper looper;
    private ServiceHandler serviceHandler;

    private Handler handler;
    private Messenger messenger;

    private HandlerThread handlerThread;

    private String channelName;
    private String clientActiveText;
    private String pushActiveText;
    private String stopServiceText;

    /**
     * Runs on the handler thread; any message it receives promotes the service to the foreground
     * with both the client and push texts.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Notification notification = buildNotification(clientActiveText + ",\n" + pushActiveText);
            startForeground(321, notification);
        }
    }

    public ZenlaroForegroundService() {
        // The no-argument Handler binds to the looper of the thread that constructs the service,
        // so client messages are handled there, not on the handler thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;

                // what: 10 = client active, 11 = client inactive; arg1 == 12 means push is active
                switch(what){
                    case 10:
                        Log.i(tag, "CLIENT_ACTIVE");
                        // Example: what 10 with arg1 12 shows the client text, then a comma, a
                        // line break and the push text; any other arg1 shows only the client text.
                        int pushActive = msg.arg1;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(clientActiveText);
                        if(pushActive == 12){
                            buffer.append(",\n" + pushActiveText);
                        }

                        showNotification(buffer.toString());

                        break;
                    case 11:
                        Log.i(tag, "CLIENT_INACTIVE");
                        // When the client goes inactive, the notification stays only while push is
                        // active (arg1 12); otherwise the service stops itself. Messages with
                        // other what values are ignored.
                        int pushInactive = msg.arg1;
                        if(pushInactive == 12){
                            showNotification(pushActiveText);
                        }else{
                            stopSelf();
                        }
                        break;
                }
            }
        };

        messenger = new Messenger(handler);
    }

    /**
     * Channels exist only from API 26; this one has low importance and no badge, lights or
     * vibration. Its id must match the one used in buildNotification.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = "ForegroundServiceChannelId";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel serviceChannel = new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Tapping the notification opens the app's launcher activity, and the action button sends the
     * stop intent back to this service; both pending intents are immutable with request code 0.
     * The large icon is set only below API 26 and the plain content title only below API 24, while
     * the big-text style carries the title on all versions.
     */
    private Notification buildNotification(String message) {
        String title = AppUtils.getAppLabel(this);
        String channel = "ForegroundServiceChannelId";
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, createLaunchIntent(), PendingIntent.FLAG_IMMUTABLE);
        String group = "ForegroundServiceChannelGroupId";
        Intent stopServiceIntent = createStopServiceIntent();
        PendingIntent pendingStopServiceIntent = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channel)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message))
                .setLargeIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? BitmapFactory.decodeResource(getResources(), R.drawable.app_icon) : null)
                .setSmallIcon(R.drawable.i99)
                .setShowWhen(false)
                .setOngoing(true)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.i437, stopServiceText, pendingStopServiceIntent)
                .setGroup(group)
                .setOnlyAlertOnce(true);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentTitle(title);
        }

        return builder.build();
    }

    /**
     * Builds a new ACTION_MAIN intent aimed at the package's launch component; SINGLE_TOP and
     * CLEAR_TOP bring an existing instance of that activity forward instead of stacking a new one.
     */
    private Intent createLaunchIntent() {
        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        ComponentName launchComponent = launchIntent.getComponent();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(launchComponent);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private Intent createStopServiceIntent(){
        Intent stopServiceIntent = new Intent(this, getClass());
        stopServiceIntent.setAction(stopServiceAction);
        return stopServiceIntent;
    }

    /**
     * Must run before postStartMessage, which needs serviceHandler; calling it from onCreate,
     * which precedes onBind, ensures this.
     */
    private void startHandlerThread(){
        handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        handlerThread.start();

        looper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    private void postStartMessage(){
        Message msg = serviceHandler.obtainMessage();
        serviceHandler.sendMessage(msg);
    }

    /**
     * Reuses id 321, so the foreground notification is updated in place rather than a second one
     * being shown.
     */
    private void showNotification(String message){
        Notification notification = buildNotification(message);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(321, notification);
    }

    /**
     * The texts arrive only through the bind intent, so these fields stay null until a bind
     * supplies them. Every bind creates the channel again and posts another start message.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(tag, "onBind");

        channelName = intent.getStringExtra(channelNameKey);
        clientActiveText = intent.getStringExtra(clientActiveTextKey);
        pushActiveText = intent.getStringExtra(pushActiveTextKey);
        stopServiceText = intent.getStringExtra(stopServiceTextKey);

        createNotificationChannel();
        postStartMessage();

        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startHandlerThread();
    }

    /**
     * Quits the handler thread's looper and removes the foreground notification.
     */
    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy");
        stopSelf();
        handlerThread.quit();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Only the stop action from the notification is handled here; other start commands, and a null
     * intent, go straight to the default return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null){
            if(intent.getAction().equals(stopServiceAction)){
                stopForeground(true);
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(tag, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Log.i(tag, "unbindService");
        super.unbindService(conn);
    }
}
