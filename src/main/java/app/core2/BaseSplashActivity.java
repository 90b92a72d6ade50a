/*
 * Boots the client from a splash screen. onCreate checks the device, shows the splash, builds the
 * client options and the client proxy, and asks for storage permissions; initAfterPermissions runs
 * whether they are granted or not and finishes startup on a background thread. That thread builds
 * the app container and StartupDelegate, runs a launch URI or intent command, replays stored
 * notification records, and then starts and binds the background services. Records and requests
 * reach the activity over Messengers from the push, external-event and foreground services, and
 * answers go back the same way. Shutdown goes from finish to onDestroy and releaseResources, and
 * ends by killing the process.
 */
package app.core2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.zenlaro.client.android.app.RestartReceiver;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.extevents.ExternalEventListenerService;
import com.zenlaro.client.android.push.PushListenerService;
import com.zenlaro.client.android.services.AuthTokenService;
import com.zenlaro.client.android.services.EventService;
import com.zenlaro.client.android.services.ZenlaroForegroundService;
import com.zenlaro.client.android.services.UploadService;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import accessibility.AccessibilityHelper;
import app.core.AppContainer;
import app.core.DeflateCompressionCodec;
import app.core.SplashScreenPrefs;
import app.dialog.RootWarningDialog;
import app.error.Connection;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.EventSink;
import app.events3.ExternalEventData;
import app.events3.ManagerCallbacks;
import app.events3.NamedValue;
import app.events3.ObjectHolder;
import app.events3.StartupDelegate;
import app.job.AppJobCreator;
import app.masterdata.db.DatabaseManager;
import app.masterdata.db.SynevelDatabaseHelper;
import app.masterdata.db.SynevelNotificationAccess;
import app.synevel.ExtendedRecord;
import app.store4.ObjectStore;
import app.text2.TextCodec;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.EditTextUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui5.CrashReporter;
import app.ui5.ObservableFlag;
import app.ui5.PausableHandler;
import app.util.ColorUtils;
import app.util.StringUtil;
import app.util2.AppUtils;
import app.wire.Settings2;
import config.AppFlags;
import debug.LeakWatcher;
import gps.GpsModule;
import notification.NotificationHelper;
import permission.PermissionCallback;
import permission.PermissionRequester;
import push.PushManager;
import screen.KeyHandler;
import screen.ScreenFactory;
import screen.ScreenManager;
import security.RootChecker;

/**
 * The implemented interfaces make this activity the callback target for the startup manager and
 * the client proxy, and the store behind the SQLite notification records. Each store method opens
 * the database through the DatabaseManager singleton, does one access and releases it in a finally
 * block, so acquire and release stay paired even when the access throws. Subclasses supply the
 * engine source, the feature codes, the app container and the splash-timeout handling.
 */
public abstract class BaseSplashActivity extends BaseActivity implements ManagerCallbacks,
   HostWrapper, ProxyCallback, ObjectStore {

    /**
     * Always null; passed as the first EventOptions argument in createClientConfig.
     */
    protected static final Connection nullConfig = null;
    /**
     * Set on startupThread, so it is null before startup finishes and again after
     * releaseResources; most callers check it first.
     */
    public StartupDelegate startupDelegate;
    /**
     * Created on the UI thread in initAfterPermissions and cleared in releaseResources.
     */
    public ScreenManager controller;
    protected PropertyStore propertyStore;
    protected AppContainer appContainer;
    protected ZenlaroClientProxy proxy;
    protected EventOptions clientConfig;
    protected SmoothProgressBar progressBar;
    protected SplashScreenPrefs splashScreenPrefs;
    protected KeyHandler keyHandler;
    protected LifecycleListener activityCallback;
    protected final boolean keepScreenOn = false;
    protected final boolean showSplash = true;
    protected final boolean animateSplash = true;
    /**
     * Passed as the session type to EventOptions in createClientConfig.
     */
    protected final int sessionType = 1;
    protected final boolean allowRotation = true;
    protected final boolean fullscreen = false;
    protected final boolean offlineMode = false;
    protected final boolean legacyMode = false;
    protected final boolean autoSyncEnabled = true;
    protected final boolean enableMenu = true;
    protected final boolean hideTitle = false;
    protected final boolean allowBackPress = true;
    protected final boolean showLogo = true;
    private final String orientationLandscape = "LANDSCAPE";
    private final String orientationPortrait = "PORTRAIT";
    private final String orientationAuto = "AUTO";
    /**
     * Actions for which onNewIntent may build a callback request to the calling package.
     */
    private static final String[] synevelActions = {"category", "categoryForce", "execute", "executeforce"};
    public static final String TAG = "b";
    /**
     * Passed to StartupDelegate as its wait-until-idle time in milliseconds.
     */
    private static final long waitUntilIdleMilliSeconds = 50;
    /**
     * Built during activity construction on the main thread, so it posts to the main looper;
     * startup uses it to run the delayed notification event on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private View actionModeView;
    /**
     * Set in onCreate and toggled by the action-mode callbacks, so observers such as the view
     * factory registered in initAfterPermissions learn whether an action mode is open.
     */
    private ObservableFlag observable;
    /**
     * Soft input mode saved when an action mode starts and put back when it ends.
     */
    private int savedSoftInputMode;
    private GestureDetector gestureDetector;
    /**
     * Id of the notification record that launched the activity, taken from the SYNEVEL_ID extra;
     * -1 means none, and only values above zero are acted on. getAllEvents reads it, so it must be
     * set before that call.
     */
    private int movdeletedId = -1;
    /**
     * Shared by all instances. Non-null means scheduleRestartAlarm has armed the repeating alarm,
     * so later calls do nothing until cancelRestartAlarm clears it.
     */
    private static PendingIntent restartAlarmIntent;
    private NotificationManager notificationManager;
    private View decorView;
    /**
     * Background thread that finishes startup; onError drops only this reference and does not stop
     * the thread.
     */
    private Thread startupThread;
    /**
     * Notified from onDestroy after the platform destroy and before the process is killed.
     */
    private Destroyable destroyListener;
    // Push variables
    private PushListenerService pushService;
    /**
     * Receives records from the push service. It is attached on bind and on resume, and detached
     * on pause and in releaseResources.
     */
    final Messenger incomingMessenger = new Messenger(new PushMessageHandler());
    /**
     * True between a successful push bind and onStop or a disconnect; every use of pushService
     * checks it first.
     */
    private boolean pushBound = false;
    // External Interface Variables
    final Messenger replyMessenger = new Messenger(new ReplyHandler());
    /**
     * Messenger to the external event service, set on connect and used for the 1111 and 2222
     * messages.
     */
    Messenger serviceMessenger;
    private boolean eventBound = false;
    private boolean ready = false;
    /**
     * Messenger to the foreground service, set only while that binding is connected;
     * sendMessageToService sends nothing when it is null.
     */
    private Messenger remoteMessenger;
    private final PausableHandler eventBus = new PausableHandler();
    // Push service connection
    private final ServiceConnection pushConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            StringBuilder append = new StringBuilder().append("onServiceConnected className=").append(className.toString())
               .append(" service=").append(service);

            try {
                // The cast works only for a binder returned inside this process. A failure at the
                // cast is printed and leaves pushBound false.
                PushListenerService.LocalBinder rep = (PushListenerService.LocalBinder) service;
                pushService = rep.getService();
                pushBound = true;
                // Hands the service the messenger so records reach PushMessageHandler; onPause and
                // onResume later detach and reattach it.
                pushService.setReplyMessenger(incomingMessenger);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. pushService keeps its last value, but every use checks
            // pushBound first.
            pushBound = false;
        }
    };
    // External event service connection
    private final ServiceConnection eventConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            StringBuilder append = new StringBuilder().append("onServiceConnected className=").append(className.toString()).append(" service=").append(service);
            // Wraps the remote binder so messages can be sent to the service across processes.
            serviceMessenger = new Messenger(service);
            eventBound = true;

            try {
                // Code 1111 with replyTo tells the service where to send its requests, which then
                // arrive in ReplyHandler. A RemoteException here is dropped and eventBound stays
                // true.
                Message msg = Message.obtain(null, 1111);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            eventBound = false;

            try {
                // Sends code 2222 on the messenger of the lost connection; a RemoteException is
                // dropped.
                Message msg = Message.obtain(null, 2222);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e) {
            }

        }
    };

    /**
     * Supplies the engine-side factory that createController wraps in a ScreenFactory.
     */
    protected abstract app.screen2.ScreenFactory createEngineSource();

    /**
     * Runs after the permission request, whether granted or denied. The controller is built on the
     * calling thread and its view factory is subscribed to the action-mode flag; the rest of
     * startup runs on startupThread.
     */
    private void initAfterPermissions() {
        this.controller = this.createController();
        this.observable.addObserver(this.controller.getFactory().getViewFactory());
        this.startupThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Keeps the splash up for about two seconds before startup work begins; an
                    // interrupt only ends the wait early.
                    Thread.sleep(2000L);
                }
                catch (Exception e) {
                }

                // finally, create the  custom-coded main view
                appContainer = createAppContainer(splashScreenPrefs, clientConfig);
                // The delegate is shared: the proxy gets its store view and the controller gets it
                // as session. Both must be set before startup or runCommandLine runs below.
                startupDelegate = new StartupDelegate(clientConfig, true, waitUntilIdleMilliSeconds, controller, propertyStore, BaseSplashActivity.this, appContainer);
                ZenlaroClientProxy.getInstance().setSession(startupDelegate.asStore());
                controller.setSession(startupDelegate);
                NotificationHelper.getInstance().createChannel(BaseSplashActivity.this, appContainer.getLocalizer());
                // Must be set before the notification cancel below; onNewIntent checks it for null
                // before it cancels notifications itself.
                notificationManager = (NotificationManager) getSystemService("notification");
                // Uses the proxy's localizer for the service texts, so it runs after the session
                // is set up.
                ensureForegroundService();

                try {
                    Uri uriData = getIntent().getData();
                    if (uriData != null) {
                        String data = Html.fromHtml(uriData.toString().replace(uriData.getScheme().toString() + "://?action=", "")).toString();
                        String data2 = URLDecoder.decode(data, "UTF-8");
                        String[] dataSplit = data2.split("&");
                        ArrayList dataSplitList = new ArrayList();
                        String[] parts = dataSplit;
                        int count = dataSplit.length;

                        for (int index = 0; index < count; ++index) {
                            String v = parts[index];
                            // Parts starting with callbackurl in any letter case are dropped, so
                            // the example keeps open and x=1, which become -open and x=1 after the
                            // first part gets its leading dash.
                            if (!v.toLowerCase().startsWith("callbackurl")) {
                                dataSplitList.add(v);
                            }
                        }

                        dataSplit = (String[]) dataSplitList.toArray(new String[dataSplitList.size()]);
                        // The first argument gets a leading "-"
                        if (dataSplit.length > 0) {
                            dataSplit[0] = "-" + dataSplit[0];
                        }
                        // If nothing is left after filtering, the normal startup runs; otherwise a
                        // false result from runCommandLine means the command did not start, and
                        // the activity finishes.
                        if (dataSplit.length == 0) {
                            startupDelegate.startup();
                        }
                        else if (!startupDelegate.runCommandLine(dataSplit)) {
                            // as for a command line: a command that does not start ends the client
                            finish();
                        }
                    }
                    else {
                        // Without URI data the intent itself may carry a command; a null or empty
                        // result falls back to the normal startup.
                        String[] args = IntentCommands.parseCommand(getIntent());
                        if (args != null && args.length != 0) {
                            boolean startupProceed = startupDelegate.runCommandLine(args);
                            if (startupProceed == false) {
                                finish();
                            }
                        }
                        else {
                            startupDelegate.startup();
                        }
                    }
                }
                catch (final Exception e) {
                    // Any parse or startup failure ends the activity; finish then runs onDestroy,
                    // which kills the process.
                    finish();
                }

                Intent intent = getIntent();
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        StringBuilder append1 = new StringBuilder().append("onCreate: notificationStart:").append(extras.getBoolean("NOTIFICATION_START"));
                        // Only a launch from a notification sets movdeletedId. getInt gives 0 when
                        // SYNEVEL_ID is absent, and an id of 0 or less is ignored.
                        if (extras.getBoolean("NOTIFICATION_START")) {
                            int notificationId = getIntent().getExtras().getInt("SYNEVEL_ID");
                            if (notificationId > 0) {
                                movdeletedId = notificationId;
                            }
                        }
                    }
                }

                try {
                    // Because movdeletedId is already set, getAllEvents also clears the valid flag
                    // of the launching record in the database.
                    ExtendedRecord[] events = getAllEvents();
                    // Mark the notification that started the activity
                    if (movdeletedId > 0) {
                        // Only the first in-memory record with a matching muid is marked modified.
                        for (ExtendedRecord event : events) {
                            if (event.getMuid() == movdeletedId) {
                                event.setModified(true);
                                break;
                            }
                        }
                    }
                    // Each stored record goes to the manager with true, while push arrivals in
                    // PushMessageHandler pass false. A failure anywhere in this block is swallowed
                    // so that the services below still start.
                    for (ExtendedRecord event : events) startupDelegate.getManagerFactory().getSynevelManager().updateEntry(event, true);
                    controller.getDispatcher();
                }
                catch (Exception e) {
                    ;
                }

                // The system notification is always removed. The open event, code 100, goes to the
                // current screen only if shouldShowNotification allows it, posted to the UI thread
                // after 500 ms.
                if (movdeletedId > 0) {
                    notificationManager.cancel(movdeletedId);
                    if (shouldShowNotification(movdeletedId)) {
                        getUiHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int screen = controller.getScreenId();
                                ObjectHolder evt = new ObjectHolder(movdeletedId);
                                controller.getDispatcher().handleEvent(screen, 100, evt);
                            }
                        }, 500);
                    }
                }
                // Services start last because bindPushService does nothing while the delegate or
                // its manager factory is null. The call from onStart normally runs during the
                // two-second wait, so this is where the first push bind happens.
                startUploadService();
                bindPushService();
                bindEventService();
                startAuthTokenService();
                startEventService();
            }
        };

        // Priority 10 is Thread.MAX_PRIORITY.
        this.startupThread.setPriority(10);
        this.startupThread.start();
    }

    /**
     * Returns feature codes that createClientConfig copies into a byte array;
     * buildSupportedFeatures builds one such list.
     */
    protected abstract List<Byte> getCameraFeatures(Context ctx);


    private void stopAuthTokenService() {
        Intent intent = new Intent(this, AuthTokenService.class);
        this.stopService(intent);
    }

    private void stopUploadService() {
        Intent intent = new Intent(this, UploadService.class);
        this.stopService(intent);
    }

    /**
     * Returns true only when the device is neither detected as an emulator nor reported rooted.
     * Otherwise it shows RootWarningDialog, and onCreate skips all setup.
     */
    private boolean checkEnvironment() {
        if (!this.isEmulator() && !new RootChecker(this).isRooted()) {
            return true;
        }
        new RootWarningDialog(this).show();
        return false;
    }

    /**
     * Builds a PendingIntent equal to the scheduled one, with the same request code 0 and the same
     * receiver, so AlarmManager.cancel matches it; 67108864 is PendingIntent.FLAG_IMMUTABLE.
     * Clearing the static lets scheduleRestartAlarm arm the alarm again.
     */
    public static void cancelRestartAlarm(Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService("alarm");
        Intent intent = new Intent(ctx, RestartReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 67108864);
        alarmManager.cancel(sender);
        restartAlarmIntent = null;
    }

    /**
     * The extras carry localized texts for the service notification, each looked up by key through
     * the proxy's localizer, so the proxy must already exist. The intent passes through
     * AppUtils.resolveServiceIntent with the base context and again with the activity.
     */
    private Intent createForegroundServiceIntent() {
        TextCodec localizer = ZenlaroClientProxy.getInstance().getLocalizer();
        Intent serviceIntent = new Intent(getBaseContext(), ZenlaroForegroundService.class);
        serviceIntent = AppUtils.resolveServiceIntent(serviceIntent, getBaseContext());
        serviceIntent.putExtra(ZenlaroForegroundService.channelNameKey, localizer.strip("notification-channel-background-services"));
        serviceIntent.putExtra(ZenlaroForegroundService.titleTextKey, localizer.strip("notification-background-services-title"));
        serviceIntent.putExtra(ZenlaroForegroundService.clientActiveTextKey, localizer.strip("notification-background-services-client-active"));
        serviceIntent.putExtra(ZenlaroForegroundService.pushActiveTextKey, localizer.strip("notification-background-services-push-active"));
        serviceIntent.putExtra(ZenlaroForegroundService.stopServiceTextKey, localizer.strip("command-stop-service"));
        return AppUtils.resolveServiceIntent(serviceIntent, this);
    }

    /**
     * Maps the exact actions LANDSCAPE, PORTRAIT and AUTO to the orientation values Landscape,
     * Portrait and Enabled, applies them through DisplayUtils and sends them to the controller as
     * value 3. Returns true on a match so onNewIntent stops there; a null intent or any other
     * action gives false.
     */
    private boolean handleLaunchAction(Intent intent) {
        if (intent == null) {
            return false;
        }
        else {
            String action = intent.getAction();

            if (action != null && action.equals("LANDSCAPE")) {
                DisplayUtils.setOrientation("Landscape");
                controller.sendValue(3, "Landscape");
                return true;
            }
            else if (action != null && action.equals("PORTRAIT")) {
                DisplayUtils.setOrientation("Portrait");
                controller.sendValue(3, "Portrait");
                return true;
            }
            else if (action != null && action.equals("AUTO")) {
                DisplayUtils.setOrientation("Enabled");
                controller.sendValue(3, "Enabled");
                return true;
            }

            return false;
        }
    }

    /**
     * Cancels every job first, so each launch starts from a single periodic job, built by
     * AppJobCreator and tagged android_job_tag. The job runs every 15 minutes with a 5-minute flex
     * window.
     */
    private void initJobScheduler() {
        JobManager jobManager = JobManager.create(this);
        jobManager.cancelAll();
        jobManager.addJobCreator(new AppJobCreator());
        new JobRequest.Builder("android_job_tag")
           .setPeriodic(TimeUnit.MINUTES.toMillis(15L), TimeUnit.MINUTES.toMillis(5L))
           .build()
           .schedule();
    }

    /**
     * Tests build properties in order and returns true on the first hit: generic brand and device
     * together, a fingerprint starting with generic or unknown, goldfish or ranchu hardware, one
     * of several model names, a matching manufacturer, or a product substring.
     */
    private boolean isEmulator() {
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        if (brand.startsWith("generic") && device.startsWith("generic")) {
            return true;
        }
        else {
            String fingerprint = Build.FINGERPRINT;
            if (fingerprint.startsWith("generic")) {
                return true;
            }
            else {
                fingerprint = Build.FINGERPRINT;
                if (fingerprint.startsWith("unknown")) {
                    return true;
                }
                else {
                    fingerprint = Build.HARDWARE;
                    if (fingerprint.contains("goldfish")) {
                        return true;
                    }
                    else {
                        fingerprint = Build.HARDWARE;
                        if (fingerprint.contains("ranchu")) {
                            return true;
                        }
                        else {
                            fingerprint = Build.MODEL;
                            if (fingerprint.contains("google_sdk")) {
                                return true;
                            }
                            else {
                                fingerprint = Build.MODEL;
                                if (fingerprint.contains("Emulator")) {
                                    return true;
                                }
                                else {
                                    fingerprint = Build.MODEL;
                                    if (fingerprint.contains("Android SDK built for x86")) {
                                        return true;
                                    }
                                    else {
                                        fingerprint = Build.MANUFACTURER;
                                        if (fingerprint.contains("Genymotion")) {
                                            return true;
                                        }
                                        else {
                                            fingerprint = Build.PRODUCT;
                                            // Any product containing sdk returns true, so a name
                                            // like sdk_gphone64_arm64 already matches at the third
                                            // test. The later tests only add names without sdk,
                                            // such as vbox86p, emulator and simulator.
                                            return fingerprint.contains("sdk_google") ? true : (fingerprint.contains("google_sdk") ? true : (fingerprint.contains("sdk") ? true : (fingerprint.contains("sdk_x86") ? true : (fingerprint.contains("sdk_gphone64_arm64") ? true : (fingerprint.contains("vbox86p") ? true : (fingerprint.contains("emulator") ? true : fingerprint.contains("simulator"))))))) ? true : false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the purge once per install. The resetSwiftData flag is committed synchronously before
     * anything is deleted, so an interrupted delete is not repeated. Only top-level files in the
     * app data directory whose names start with anchoring- or storage- are removed, and
     * subdirectories are not entered.
     */
    private void clearOldData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dontReset = sharedPreferences.getBoolean("resetSwiftData", false);
        Log.i("LOG_TAG", "dontReset: " + dontReset);
        if (!dontReset) {
            SharedPreferences.Editor editorPrefs = sharedPreferences.edit();
            editorPrefs.putBoolean("resetSwiftData", true);
            editorPrefs.commit();
            File folder = new File(context.getApplicationInfo().dataDir);
            File[] listFiles = folder.listFiles();

            for (int i = 0; i < listFiles.length; ++i) {
                File file = listFiles[i];
                if (file.isFile() && (file.getName().startsWith("anchoring-") || file.getName().startsWith("storage-"))) {
                    boolean removed = file.delete();
                    Log.i("LOG_TAG", "removed: " + removed);
                }
            }
        }
    }

    /**
     * Sends event 247 to the current screen. It does nothing before the controller and its
     * dispatcher exist, or after releaseResources has cleared the controller.
     */
    private void sendAutoSyncRefresh() {
        if (this.controller != null) {
            int screenId = this.controller.getScreenId();
            EventSink dispatcher = this.controller.getDispatcher();
            if (dispatcher != null) {
                dispatcher.handleEvent(screenId, 247, null);
            }
        }

    }

    /**
     * Arms a repeating alarm of type 0, RTC_WAKEUP, aimed at RestartReceiver. It first fires 30 s
     * from now and then every 30 s, and the static check turns later calls into no-ops until
     * cancelRestartAlarm resets it.
     */
    public static void scheduleRestartAlarm(Context ctx) {
        if (restartAlarmIntent == null) {
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService("alarm");
            restartAlarmIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, RestartReceiver.class), 67108864);
            long PERIOD = 30000L;
            alarmManager.setRepeating(0, System.currentTimeMillis() + PERIOD, PERIOD, restartAlarmIntent);
        }
    }

    private void startEventService() {
        Intent intent = new Intent(this, EventService.class);
        this.startService(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; eventConnection then registers
     * replyMessenger with it.
     */
    private void bindEventService() {
        this.bindService(new Intent(this, ExternalEventListenerService.class), this.eventConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Looks for this package's foreground service among the running services and starts it only if
     * it is missing. It binds either way with flags 0, which does not create the service, so the
     * bind connects only to a running one. On connect it sends code 10; on disconnect it cancels
     * all jobs and calls onDestroy, which ends the process.
     */
    private void ensureForegroundService() {
        String serviceName = ZenlaroForegroundService.class.getName();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }
        List<ActivityManager.RunningServiceInfo> runningServiceInfoList = activityManager
           .getRunningServices(Integer.MAX_VALUE);

        boolean serviceRunning = false;
        if (runningServiceInfoList != null) {
            Iterator<ActivityManager.RunningServiceInfo> iterator = runningServiceInfoList.iterator();
            while (iterator.hasNext()) {
                ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
                String activityManagerServiceName = serviceInfo.service.getPackageName();
                String packageName = this.getPackageName();
                // Both the class name and the package must match, so a class of the same name from
                // another package is not counted.
                if (serviceName.equals(serviceInfo.service.getClassName()) && activityManagerServiceName.equals(packageName)) {
                    serviceRunning = true;
                    break;
                }
            }
        }

        Intent serviceIntent = createForegroundServiceIntent();
        if (!serviceRunning) {
            ContextCompat.startForegroundService(this, serviceIntent);
        }

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                remoteMessenger = new Messenger(iBinder);
                sendMessageToService(10);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                remoteMessenger = null;

                if (JobManager.instance() != null) {
                    JobManager.instance().cancelAll();
                }

                onDestroy();
            }
        };
        bindService(serviceIntent, connection, 0);
    }

    /**
     * Does nothing until startupDelegate and its manager factory exist. Otherwise it stores the
     * push setting, resets the push alarm by cancelling and then scheduling it, and binds
     * PushListenerService with BIND_AUTO_CREATE.
     */
    private void bindPushService() {
        if (startupDelegate != null && startupDelegate.getManagerFactory() != null) {
            PushManager.setUsePush(this.getApplicationContext(), startupDelegate.getManagerFactory().getOptionStore().isPushEnabled());
            PushManager.cancelAlarm(this.getApplication());
            PushManager.scheduleRepeatingAlarm(this.getApplication(), 0, false);
            Intent pushIntent = new Intent(this, PushListenerService.class);
            this.bindService(pushIntent, this.pushConnection, BIND_AUTO_CREATE);
        }
    }

    private void startAuthTokenService() {
        Intent intent = new Intent(this, AuthTokenService.class);
        this.startService(intent);
    }

    /**
     * returns whether the notification with the given id should be shown
     */
    private boolean shouldShowNotification(int movdeletedId) {
        // Returns false only for a version 1 record while NotificationHelper reports notifications
        // disabled, or when the lookup throws. A missing record, or any other version, gives true.
        Settings2 event = null;

        try {
            event = getEvent(movdeletedId);

            if (event == null) {
                return true;
            }
            else if (event.getVersion() == 1 && !NotificationHelper.getInstance().isEnabled()) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }
    }

    private void startUploadService() {
        Intent intent = new Intent(this, UploadService.class);
        this.startService(intent);
    }

    public abstract void onSplashTimeout(int state);

    private void stopEventService() {
        Intent intent = new Intent(this, EventService.class);
        this.stopService(intent);
    }

    /**
     * Must run after setContentView and after splashScreenPrefs exists, since it looks up the
     * splash views and reads colours, the image and the transformation from the prefs. It also
     * sets progressBar, which createController later passes to the ScreenManager.
     */
    private void setupSplashScreen() {
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            View discardSplashView = this.findViewById(R.id.SplashLayout);
            AccessibilityHelper.makeAccessible(discardSplashView);
        }

        final AdjustableImageView splashImage = this.findViewById(R.id.SplashImageView);
        final LinearLayout splashBackground = this.findViewById(R.id.SplashBackgroundView);
        // Gravity 17 is Gravity.CENTER.
        splashBackground.setGravity(17);
        // Both colours come from splashScreenPrefs with the literal as the default argument; the
        // background colour is also used when styling the progress bar.
        int backgroundColor32 = ColorUtils.toArgb(ColorUtils.parseColor(this.splashScreenPrefs.encode("#ffaa00")));
        LinearLayout splashLayout = this.findViewById(R.id.SplashLayout);
        splashLayout.setBackgroundColor(backgroundColor32);
        // Touches are dropped while another window covers the splash.
        splashLayout.setFilterTouchesWhenObscured(true);
        this.progressBar = this.findViewById(R.id.SplashProgressBar);
        int progressColor32 = ColorUtils.toArgb(ColorUtils.parseColor(this.splashScreenPrefs.decode("#000000")));
        ScreenManager.styleProgressBar(this, this.progressBar, progressColor32, backgroundColor32);
        Bitmap img = this.splashScreenPrefs.loadSplashBitmap();
        if (img != null) {
            // The comparison is on signed ARGB ints. Opaque white, 0xFFFFFFFF or -1, is at least
            // -12303292 and is kept; opaque black, 0xFF000000 or -16777216, is below it and leaves
            // the default. getPixel throws for a bitmap of 50 pixels or fewer in either direction,
            // and that also keeps the default.
            int DEFAULT_FALLBACK_COLOR = -12303292;
            int fallback = DEFAULT_FALLBACK_COLOR;
            try {
                int i = img.getPixel(50, 50);
                if (i >= DEFAULT_FALLBACK_COLOR) {
                    fallback = i;
                }
            }
            catch (Exception e) {
            }
            this.splashScreenPrefs.setFallbackColor(fallback);
        }
        final byte IMAGE_ORIENTATION_CENTER = 0;
        final byte IMAGE_ORIENTATION_FILL = 2;
        // Transformation 0 centres the bitmap at its own size, and 2 scales and crops it to the
        // container once layout is known. Any other value only enables adjustViewBounds and sets
        // no bitmap here.
        byte transformation = this.splashScreenPrefs.transform(IMAGE_ORIENTATION_CENTER);
        switch (transformation) {
            case IMAGE_ORIENTATION_CENTER: {
                // -2 is WRAP_CONTENT for both width and height.
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
                lp2.gravity = 17;
                splashImage.setLayoutParams(lp2);
                splashImage.setImageBitmap(img);
                break;
            }

            case IMAGE_ORIENTATION_FILL: {
                ViewTreeObserver vto = splashBackground.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        LinearLayout containerView = splashBackground;
                        ViewTreeObserver observer = containerView.getViewTreeObserver();
                        // The listener is removed first, so the scaling runs only on the first
                        // layout pass.
                        ViewUtils.removeOnGlobalLayoutListener(observer, this);
                        Bitmap imgScaled = splashScreenPrefs.loadSplashBitmap();

                        int w = splashBackground.getWidth();
                        int h = splashBackground.getHeight();
                        // extractThumbnail centre-crops to the container's width and height;
                        // OPTIONS_RECYCLE_INPUT recycles the source bitmap just loaded.
                        imgScaled = ThumbnailUtils.extractThumbnail(imgScaled, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        splashImage.setImageBitmap(imgScaled);
                    }
                });
                break;
            }

            default: {
                splashImage.setAdjustViewBounds(true);
            }
        }
    }

    /**
     * Needs progressBar and clientConfig, so it is called only after setupSplashScreen and
     * createClientConfig have run in onCreate.
     */
    protected ScreenManager createController() {
        ScreenFactory factory = this.createViewModel(this.createEngineSource());
        return new ScreenManager(factory, this.progressBar, this.clientConfig, this);
    }

    protected abstract AppContainer createAppContainer(SplashScreenPrefs splashScreenPrefs, EventOptions clientConfig);

    protected ScreenFactory createViewModel(app.screen2.ScreenFactory viewModel) {
        return new ScreenFactory(this.clientConfig, viewModel);
    }

    /**
     * Copies the subclass's feature list into a byte array and records whether the camera system
     * feature exists. Apart from sessionType, the features and the camera flag, the EventOptions
     * arguments are fixed literals.
     */
    public EventOptions createClientConfig() {
        List<Byte> supportedFeatures = getCameraFeatures(this);
        byte[] bSupportedFeatures = new byte[supportedFeatures.size()];

        for (int i = 0; i < supportedFeatures.size(); ++i) {
            bSupportedFeatures[i] = ((Byte) supportedFeatures.get(i)).byteValue();
        }

        boolean hasCamera = getPackageManager().hasSystemFeature("android.hardware.camera");
        return new EventOptions(nullConfig, new DayCellView(), false, true, true, sessionType, true, false, false, false, true, true, false, (byte) 11, bSupportedFeatures, hasCamera, true);
    }

    /**
     * Returns the window's decor view, which onCreate sets only when the environment check passes.
     */
    public View getSplashView() {
        return this.decorView;
    }

    public ErrorLog getErrorLog() {
        // Null until startup builds the delegate and again after releaseResources clears it.
        return this.startupDelegate != null ? this.startupDelegate.getManagerFactory().getErrorLog() : null;
    }

    @Override
    public ExtendedRecord[] getAllEvents() throws Exception {
        // Reads every stored record. A record whose muid equals movdeletedId gets its valid flag
        // cleared in the database, while the returned array keeps the values as they were read.
        ExtendedRecord[] notifications;
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            notifications = SynevelNotificationAccess.getAllNotifications(db);

            for (ExtendedRecord event : notifications) {
                if (event.getMuid() == movdeletedId) {
                    SynevelNotificationAccess.setValidFlag(db, movdeletedId, false);
                }
            }

            StringBuilder append = new StringBuilder().append("_fetchPersistedSynevelNotifications size: ").append(notifications.length);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

        return notifications;
    }

    @Override
    public void storeData(int id, byte[] data) throws Exception {
        // Stores the bytes through PushManager under the given id; clearSession removes all of
        // them.
        PushManager.storePasswordHash(this, id, data);
    }

    public PausableHandler getNotifier() {
        return this.eventBus;
    }

    public Handler getUiHandler() {
        return this.uiHandler;
    }

    @Override
    public void onResult(int result) {
        StringBuilder append = new StringBuilder().append("progress: ").append(result);
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onCancel() {
        // Only sets ready; nothing else runs on cancel.
        this.ready = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch goes to EditTextUtils, together with the current action-menu view, and to the
        // swipe detector before the normal dispatch. The detector's result never stops the
        // dispatch.
        EditTextUtils.onActivityTouch(this, ev, this.actionModeView);
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void refreshState() {
        if (this.startupDelegate != null) {
            // Resets the sync manager, then ORs 4 into long setting 15 while keeping its other
            // bits: a stored 3 becomes 7, and a stored 4 stays 4. Nothing happens before startup.
            this.startupDelegate.getManagerFactory().getSyncManager().reset();
            // Sets bit 4 of setting 15
            this.startupDelegate.getManagerFactory().getDataAccess().setLong(15, 4L | this.startupDelegate.getManagerFactory().getDataAccess().getLong(15, 0L));
        }

    }

    @Override
    public void setEventFlag(int id, boolean status) throws Exception {
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            // Sets the delete flag of the record with this id.
            SynevelNotificationAccess.setDeleteFlag(db, id, status);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

    }

    @Override
    public boolean isPending(int id) throws Exception {
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        boolean valid;
        try {
            // Gives the record's valid flag as SynevelNotificationAccess.isValid reports it.
            valid = SynevelNotificationAccess.isValid(db, id);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

        return valid;
    }

    /**
     * Builds the feature codes in a fixed order. The base codes are always added, codes 10 and 22
     * to 25 only when the device reports a camera, and code 15 only when the maps package is
     * present. The result is passed along unchanged in this order.
     */
    protected List<Byte> buildSupportedFeatures(Context context) {
        PackageManager pm = context.getPackageManager();
        List<Byte> supportedFeatures = new ArrayList();
        supportedFeatures.add(Byte.valueOf((byte) 0));
        supportedFeatures.add(Byte.valueOf((byte) 1));
        supportedFeatures.add(Byte.valueOf((byte) 2));
        supportedFeatures.add(Byte.valueOf((byte) 3));
        supportedFeatures.add(Byte.valueOf((byte) 4));
        supportedFeatures.add(Byte.valueOf((byte) 5));
        supportedFeatures.add(Byte.valueOf((byte) 6));
        supportedFeatures.add(Byte.valueOf((byte) 7));
        supportedFeatures.add(Byte.valueOf((byte) 8));
        supportedFeatures.add(Byte.valueOf((byte) 9));
        supportedFeatures.add(Byte.valueOf((byte) 36));
        supportedFeatures.add(Byte.valueOf((byte) 16));
        supportedFeatures.add(Byte.valueOf((byte) 37));
        if (pm.hasSystemFeature("android.hardware.camera")) {
            supportedFeatures.add(Byte.valueOf((byte) 10));
            supportedFeatures.add(Byte.valueOf((byte) 22));
            supportedFeatures.add(Byte.valueOf((byte) 23));
            supportedFeatures.add(Byte.valueOf((byte) 24));
            supportedFeatures.add(Byte.valueOf((byte) 25));
        }

        supportedFeatures.add(Byte.valueOf((byte) 11));
        supportedFeatures.add(Byte.valueOf((byte) 13));
        supportedFeatures.add(Byte.valueOf((byte) 14));
        // Checks through the proxy helper whether com.google.android.maps is present.
        boolean has_maps = ZenlaroClientProxy.isPackageInList(this, "com.google.android.maps");
        if (has_maps) {
            supportedFeatures.add(Byte.valueOf((byte) 15));
        }

        supportedFeatures.add(Byte.valueOf((byte) 20));
        supportedFeatures.add(Byte.valueOf((byte) 21));
        supportedFeatures.add(Byte.valueOf((byte) 12));
        supportedFeatures.add(Byte.valueOf((byte) 30));
        supportedFeatures.add(Byte.valueOf((byte) 31));
        supportedFeatures.add(Byte.valueOf((byte) 33));
        supportedFeatures.add(Byte.valueOf((byte) 17));
        supportedFeatures.add(Byte.valueOf((byte) 18));
        supportedFeatures.add(Byte.valueOf((byte) 45));
        supportedFeatures.add(Byte.valueOf((byte) 46));
        supportedFeatures.add(Byte.valueOf((byte) 38));
        supportedFeatures.add(Byte.valueOf((byte) 19));
        supportedFeatures.add(Byte.valueOf((byte) 32));
        supportedFeatures.add(Byte.valueOf((byte) 34));
        return supportedFeatures;
    }

    @Override
    public void clearSession() throws Exception {
        // Removes every password hash stored through storeData.
        PushManager.clearPasswordHashes(this);
    }

    @Override
    public int addEvent(boolean valid, boolean delete) throws Exception {
        int result = 0;
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            // Counts the stored records that match both the valid and delete flags; nothing is
            // inserted.
            result = SynevelNotificationAccess.countNotifications(db, valid, delete);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

        return result;
    }

    @Override
    public Settings2 getEvent(int id) throws Exception {
        Settings2 result = null;
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            result = SynevelNotificationAccess.getNotification(db, id);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

        return result;
    }

    /**
     * Called from onDestroy. Stops the services started during startup, releases the proxy,
     * cancels the restart alarm, flushes the record store and stops GPS polling. The push binding
     * is only detached here, and the foreground-service binding is not touched.
     */
    protected void releaseResources() {
        if (AppFlags.DEBUG) {
            LeakWatcher.getInstance(this).unregister(this);
        }
        if (this.controller != null) {
            this.controller.dismissMessageDialog();
        }
        this.stopUploadService();
        this.stopAuthTokenService();
        this.stopEventService();
        ZenlaroClientProxy.getInstance().release();
        this.cancelRestartAlarm(this.getApplicationContext());
        if (this.appContainer != null) {
            // Flushes pending records before onDestroy kills the process.
            this.appContainer.getRecordStore().flush();
        }
        // With these cleared, later callbacks that check them, such as swipes, the auto-sync
        // refresh and ReplyHandler, take their no-op or -3 branch.
        this.startupDelegate = null;
        this.controller = null;
        // Detaches the messenger so the push service stops delivering to this activity; the
        // binding itself is left to onStop.
        if (this.pushBound) {
            this.pushService.setReplyMessenger(null);
        }

        LocationManager locationManager = (LocationManager) this.getSystemService("location");
        GpsModule gpsModule = GpsModule.getInstance(locationManager);
        gpsModule.stopPolling();

        try {
            // unbindService throws when the connection is not registered; the exception is logged
            // and the release still completes.
            if (this.eventBound) {
                this.unbindService(this.eventConnection);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }

    }

    public void stopPushService() {
        // Runs only while bound: the service stops listening and stops itself, and the binding
        // stays until onStop.
        if (this.pushBound && this.pushService != null) {
            this.pushService.stopListening();
            this.pushService.stopSelf();
        }

    }

    @Override
    public void finish() {
        // Read before super.finish marks the activity as finishing, so only the first call posts
        // onDestroy.
        boolean first = !isFinishing();
        super.finish();
        // The state machine's thread finishes the client (exit, then markClosed); the destroy
        // runs on the UI thread, once: on a device the process ends in the first onDestroy.
        if (first) {
            runOnUiThread(this::onDestroy);
        }
    }

    @Override
    public void deleteEvent(int id) throws Exception {
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            // Deletes the record with this id.
            SynevelNotificationAccess.deleteNotification(db, id);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

    }

    @Override
    public void saveEvent(ExtendedRecord event) throws Exception {
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            // Inserts the record as given.
            SynevelNotificationAccess.insertNotification(db, event);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

    }

    @Override
    public void clearEvents() throws Exception {
        // The auth token service is stopped during the wipe and restarted afterwards. If the
        // delete throws, the exception propagates and the service stays stopped.
        this.stopAuthTokenService();
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            SynevelNotificationAccess.deleteAllNotifications(db);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

        this.startAuthTokenService();
    }

    @Override
    public void setEventStatus(int id, boolean valid) throws Exception {
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        try {
            // Sets the valid flag of the record with this id.
            SynevelNotificationAccess.setValidFlag(db, id, valid);
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

    }

    public StartupDelegate getStartupDelegate() {
        return this.startupDelegate;
    }

    @Override
    public void onError(String reason) {
        if (this.startupThread != null) {
            // Only the reference is dropped, and the thread keeps running; finish then triggers
            // the one-time onDestroy.
            this.startupThread = null;
        }
        finish();
    }

    @Override
    public void markClosed() {
        // Takes the same path as an error: finish, and through it onDestroy.
        onError(null);
    }

    public void setDestroyListener(Destroyable availabilityListener) {
        this.destroyListener = availabilityListener;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Observers learn that the action mode ended before the platform handles it. The saved
        // soft input mode is restored only if it differs from the current one.
        this.observable.setEnabled(false);
        this.observable.notifyObservers();
        super.onActionModeFinished(mode);
        int softInputMode = this.getWindow().getAttributes().softInputMode;
        if (softInputMode != this.savedSoftInputMode) {
            this.getWindow().setSoftInputMode(this.savedSoftInputMode);
        }

    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        this.observable.setEnabled(true);
        this.observable.notifyObservers();
        super.onActionModeStarted(mode);
        // 16 is SOFT_INPUT_ADJUST_RESIZE and is applied while the action mode is open; the
        // previous mode is saved for onActionModeFinished.
        this.savedSoftInputMode = this.getWindow().getAttributes().softInputMode;
        if (this.savedSoftInputMode != 16) {
            this.getWindow().setSoftInputMode(16);
        }

        // Kept for dispatchTouchEvent, which passes it to EditTextUtils.
        this.actionModeView = EditTextUtils.findActionMenu(mode, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The proxy sees each result before the platform handler.
        this.proxy.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        StringBuilder append = new StringBuilder().append("onConfigurationChanged: newConfig=").append(newConfig);
        super.onConfigurationChanged(newConfig);
        // Forwards the change to the client proxy after the platform has applied it.
        ZenlaroClientProxy.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On an emulator or a rooted device everything below is skipped, and only the warning
        // dialog shows.
        if (this.checkEnvironment()) {
            PushManager.migrateToEncryptedPreferences(this);
            // Set early, so a crash during the rest of setup reaches CrashReporter.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
            this.decorView = this.getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= 19) {
                // On API 19 and later the default system UI flags are applied now and reapplied
                // whenever bit 4, SYSTEM_UI_FLAG_FULLSCREEN, is cleared, for example when the
                // system bars appear.
                ViewStyleHelper.addSystemUiFlags(this.decorView, UiDimens.flagsDefault);
                this.decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & 4) == 0) {
                            ViewStyleHelper.addSystemUiFlags(decorView, UiDimens.flagsDefault);
                        }
                    }
                });
            }
            this.initJobScheduler();
            this.clearOldData(this);
            if (AppFlags.DEBUG) {
                LeakWatcher.getInstance(this).register(this);
            }
            // The layout must be set before setupSplashScreen looks up its views.
            this.setContentView(R.layout.splash_screen);
            this.observable = new ObservableFlag();
            // An auto-sync alarm launch, with the action matched in any case and background=true,
            // moves the task to the back so the splash does not stay in front.
            if (this.getIntent() != null && this.getIntent().getAction() != null && this.getIntent().getAction().equalsIgnoreCase("autosyncrefreshAlarmDEMO")) {
                boolean fromBackground = this.getIntent().getBooleanExtra("background", false);
                if (fromBackground) {
                    this.moveTaskToBack(true);
                }
            }
            // Order matters: the options feed PropertyStore, the proxy and the splash prefs, and
            // the splash setup creates the progress bar that createController later needs.
            this.clientConfig = this.createClientConfig();
            this.clientConfig.getClient();
            this.propertyStore = new PropertyStore(this.clientConfig, this);
            this.proxy = ZenlaroClientProxy.create(this, this, this.propertyStore, this.clientConfig);
            this.splashScreenPrefs = new SplashScreenPrefs(this, this.propertyStore);
            this.setupSplashScreen();
            // Startup continues through initAfterPermissions whether access is granted or denied.
            PermissionRequester.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
               this, new PermissionCallback() {
                    @Override
                    public void allPermissionsGranted() {
                        initAfterPermissions();
                    }

                    @Override
                    public void permissionsDenied(String[] deniedPermissions) {
                        initAfterPermissions();
                    }
                });
            // Flings reach SwipeListener through dispatchTouchEvent.
            gestureDetector = new GestureDetector(this, new SwipeListener());
        }
    }

    @Override
    protected void onDestroy() {
        // Release runs first, while the fields are still set.
        this.releaseResources();
        // Session cookies are dropped on every destroy.
        CookieManager.getInstance().removeSessionCookie();
        super.onDestroy();
        if (this.destroyListener != null) {
            this.destroyListener.onDestroy();
        }
        // Tells the foreground service, with code 10's counterpart 11 and the push listener state,
        // before the process ends.
        this.sendMessageToService(11);
        // Ends this process, so no later lifecycle callback or queued work in it runs.
        Process.killProcess(Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false when no handler is set; super is never called, so Activity's default key
        // handling does not run.
        return this.keyHandler != null ? this.keyHandler.onKeyDown(keyCode, event) : false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.keyHandler != null ? this.keyHandler.onKeyUp(keyCode, event) : false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The checks run in order and the first match wins: orientation action, auto-sync alarm,
        // notification launch, then external callback actions.
        if (this.handleLaunchAction(intent)) {
            return;
        }
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("autosyncrefreshAlarmDEMO")) {
            // Refreshes the current screen with event 247, then moves back to the background when
            // asked, as in onCreate.
            this.sendAutoSyncRefresh();
            boolean fromBackground = intent.getBooleanExtra("background", false);
            if (fromBackground) {
                this.moveTaskToBack(true);
            }
            return;
        }
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("NOTIFICATION_START", false)) {
            int movdeletedId = intent.getExtras().getInt("SYNEVEL_ID");
            // Acts only after startup has set notificationManager and the controller. The local id
            // shadows the field, so the field stays unchanged, and the open event is sent at once
            // rather than after a delay.
            if (movdeletedId > 0 && this.notificationManager != null && this.controller != null) {
                this.notificationManager.cancel(movdeletedId);
                if (this.shouldShowNotification(movdeletedId)) {
                    int screen = this.controller.getScreenId();
                    ObjectHolder evt = new ObjectHolder(movdeletedId);
                    this.controller.getDispatcher().handleEvent(screen, 100, evt);
                }
            }
        }
        else if (intent != null && !StringUtil.isBlank(intent.getAction())) {
            String action12 = intent.getAction();
            boolean prohibitOpeningOtherApp = false;

            // The flag becomes true only for an action in synevelActions. A request is built only
            // when it is true and the callback package has a launch intent.
            for (int index = 0; index < synevelActions.length; ++index) {
                if (StringUtil.equalsNullSafe(action12, synevelActions[index])) {
                    prohibitOpeningOtherApp = true;
                    break;
                }
            }

            String callbackPackage = intent.getStringExtra("sp_callbackPackage");
            PackageManager pm = this.proxy.getActivity().getPackageManager();
            Intent packageIntent = pm.getLaunchIntentForPackage(callbackPackage);
            if (prohibitOpeningOtherApp && packageIntent != null) {
                NamedValue callbackRequest = null;
                // execute and executeforce need sp_synevelId above 0. category and categoryForce
                // take sp_category as one string, or, since Bundle.getString gives null for an
                // array value, as a string array. Every other case leaves the request null, and
                // nothing is sent.
                if (!action12.equals("execute") && !action12.equals("executeforce")) {
                    if (action12.equals("category") || action12.equals("categoryForce")) {
                        String category = intent.getExtras().getString("sp_category");
                        String[] categories = intent.getExtras().getStringArray("sp_category");
                        if (category != null) {
                            callbackRequest = new NamedValue(callbackPackage, category);
                        }
                        else if (categories != null) {
                            callbackRequest = new NamedValue(callbackPackage, categories);
                        }
                    }
                }
                else {
                    Integer synevelIdInt = Integer.valueOf(intent.getExtras().getInt("sp_synevelId"));
                    if (synevelIdInt.intValue() > 0) {
                        callbackRequest = new NamedValue(callbackPackage, synevelIdInt);
                    }
                }

                if (callbackRequest != null) {
                    // Sent as event 253 to the current screen through the delegate's dispatcher.
                    this.startupDelegate.getManagerFactory().getDispatcher().handleEvent(this.controller.getScreenId(), 253, callbackRequest);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Hides the keyboard, notifies the listener, then detaches the push reply messenger so
        // records are not delivered while paused.
        KeyboardHelper.hideCurrentKeyboard();
        if (this.activityCallback != null) {
            this.activityCallback.onPause();
        }
        super.onPause();
        if (this.pushBound) {
            this.pushService.setReplyMessenger(null);
        }

    }

    @Override
    protected void onResume() {
        // The listener hears about the resume before the platform, and the push messenger is
        // reattached afterwards, mirroring onPause.
        if (this.activityCallback != null) {
            this.activityCallback.onResume();
        }
        super.onResume();
        if (this.pushBound) {
            this.pushService.setReplyMessenger(this.incomingMessenger);
        }
        if (AppFlags.DEBUG) {
            LeakWatcher.getInstance(this).resume(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only if startup has already made the delegate; otherwise startupThread makes the
        // first bind.
        this.bindPushService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds on stop and clears the flag, so onPause, onResume and releaseResources skip
        // pushService until onStart binds again.
        if (this.pushBound) {
            this.unbindService(this.pushConnection);
            this.pushBound = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= 19) {
            // Reapplies the default flags on every focus change, gained or lost.
            ViewStyleHelper.addSystemUiFlags(this.decorView, UiDimens.flagsDefault);
        }
    }

    public void setActivityCallback(LifecycleListener confirmResult) {
        this.activityCallback = confirmResult;
    }

    @Override
    public boolean eventExists(int id) throws Exception {
        DatabaseManager dbManager = DatabaseManager.getInstance(new SynevelDatabaseHelper(this));
        SQLiteDatabase db = dbManager.acquire();

        boolean exists;
        try {
            // True when a record with this id can be read.
            exists = SynevelNotificationAccess.getNotification(db, id) != null;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            dbManager.release();
        }

        return exists;
    }

    public void setKeyHandler(KeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }

    public void sendMessageToService(int evt) {
        try {
            if (this.remoteMessenger != null) {
                Message msg = Message.obtain(null, evt);
                // arg1 carries the push listener state: 12 when active, 13 otherwise. Nothing is
                // sent without a bound foreground service, and a RemoteException is only logged.
                msg.arg1 = PushManager.isListenerActive(this) ? 12 : 13;
                this.remoteMessenger.send(msg);
            }
        }
        catch (RemoteException e) {
            Log.e(TAG, "RemoteException: " + e.toString());
        }

    }

    /**
     * Created in a field initializer on the main thread, so messages are handled there. Code 1
     * carries a serialized record under data; other codes go to the default handler.
     */
    class PushMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder append = new StringBuilder().append("IncomingPushHandler:handleMessage ").append(msg);
            switch (msg.what) {
                case 1:
                    Bundle bundle = msg.getData();
                    byte[] data = bundle.getByteArray("data");
                    ExtendedRecord synevelItem = new ExtendedRecord();
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

                    try {
                        // Reads the record from the bytes, then binds it to a deflate codec. A
                        // malformed payload throws, is printed, and the record is dropped; without
                        // a delegate the decoded record is discarded.
                        synevelItem.readEntry(dataInputStream);
                        synevelItem.bindTo(new DeflateCompressionCodec(), true);
                        if (startupDelegate != null) {
                            ExtendedRecord[] synevelItems = new ExtendedRecord[]{synevelItem};
                            // Passes false, unlike the true used for stored records at startup.
                            for (ExtendedRecord item : synevelItems) startupDelegate.getManagerFactory().getSynevelManager().updateEntry(item, false);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        try {
                            // The stream is closed even when decoding fails.
                            dataInputStream.close();
                        }
                        catch (Exception e) {
                            ;
                        }

                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Handles requests from the external event service and answers each one on msg.replyTo with
     * the same what and arg1.
     */
    class ReplyHandler extends Handler {
        ReplyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            StringBuilder append1 = new StringBuilder().append(" msg=").append(msg);
            final long evt = msg.what;
            final int screen = msg.arg1;
            // Only the low 8 bits of arg2 are kept, as a signed byte: 300 becomes 44 and 200
            // becomes -56.
            byte arg2 = (byte) msg.arg2;
            Bundle bundle = msg.getData();
            String json = null;
            // The payload comes from json, or from JSON when the lowercase key is absent; it is
            // null when neither exists or there is no bundle.
            if (bundle != null && bundle.containsKey("json")) {
                json = bundle.getString("json");
            }
            else if (StringUtil.isBlank((String) null) && bundle != null && bundle.containsKey("JSON")) {
                json = bundle.getString("JSON");
            }
            final ExternalEventData event = new ExternalEventData(evt, screen, arg2, json);
            final Messenger replyTo = msg.replyTo;
            StringBuilder append = new StringBuilder().append(" replyTo=").append(msg.replyTo);
            // Requests are served only while the service is bound and the controller exists.
            if (eventBound && controller != null) {
                final int screenId = controller.getScreenId();
                Thread carefulPerformer = new Thread() {
                    @Override
                    public void run() {
                        // Dispatched as event 249 on a new thread so the main thread is not
                        // blocked while the screen handles it.
                        int returnCode = startupDelegate.getManagerFactory().getDispatcher().handleEvent(screenId, 249, new ObjectHolder(event));
                        StringBuilder append = new StringBuilder().append(" performEvt returnCode=").append(returnCode);
                        // The reply reuses what and arg1 and puts the dispatcher's return code in
                        // arg2.
                        Message msgReply = Message.obtain(null, (int) evt, screen, returnCode);

                        try {
                            StringBuilder append1 = new StringBuilder().append("Send reply message to sender. msg=").append(msgReply);
                            replyTo.send(msgReply);
                        }
                        catch (RemoteException e) {
                            StringBuilder append2 = new StringBuilder().append("Error on sending reply message: ").append(e.getMessage());
                        }

                    }
                };
                carefulPerformer.start();
            }
            else {
                // Requests that arrive before startup or after release are answered at once with
                // -3 in arg2.
                Message msgReply = Message.obtain(null, (int) evt, screen, -3);

                try {
                    StringBuilder append3 = new StringBuilder().append("Send reply message to sender. msg=").append(msgReply);
                    replyTo.send(msgReply);
                }
                catch (RemoteException e) {
                    StringBuilder append2 = new StringBuilder().append("Error on sending reply message: ").append(e.getMessage());
                }
            }

        }
    }

    /**
     * Listener registered through setDestroyListener and called from the activity's onDestroy.
     */
    public interface Destroyable {
        void onDestroy();
    }

    /**
     * Turns horizontal flings into page keys on the controller; it does nothing once the
     * controller is null.
     */
    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        protected void previousPage() {
            if (controller != null) {
                controller.sendPreviousKey();
            }
        }

        protected void nextPage() {
            if (controller != null) {
                controller.sendNextKey();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling that drifts more than 100 px vertically is not treated as a page swipe.
            if (Math.abs(e1.getY() - e2.getY()) > 100.0F) {
                return false;
            }
            else {
                // distance is the start x minus the end x, so a leftward fling is positive. From
                // x=600 to x=300 at 4000 px/s gives 300, above 200 with a speed above 3500, so the
                // previous page is sent; 300 to 600 gives -300 and the next page. A 150 px move,
                // or a fling at 3000 px/s, returns false.
                double distance = (double) (e1.getX() - e2.getX());
                boolean velocity = Math.abs(velocityX) > 3500.0F;
                if (distance > 200.0D && velocity) {
                    this.previousPage();
                    return true;
                }
                else if (distance < -200.0D && velocity) {
                    this.nextPage();
                    return true;
                }
                else {
                    return false;
                }
            }
        }
    }
}
