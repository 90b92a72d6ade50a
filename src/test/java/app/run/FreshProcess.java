package app.run;

import android.app.Application;

import com.evernote.android.job.JobApi;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * The application Robolectric makes for each test (robolectric.properties). On Android each start
 * of the client is a new process, whose singletons start empty; Robolectric keeps the loaded
 * classes, and with them their static fields, from one test to the next, so a later test would get
 * an earlier test's activity, database, job manager or location manager. This empties them first.
 */
public class FreshProcess extends Application {

    /** Class#field of the process-wide singletons (none has an initial value but null). */
    private static final String[] SINGLETONS = {
            "app.core2.ZenlaroClientProxy#proxy",
            "app.core2.PropertyStore#current",
            "app.core2.BaseSplashActivity#restartAlarmIntent",
            "app.masterdata.db.DatabaseManager#instance",
            "app.masterdata.db.DatabaseManager#helper",
            "com.evernote.android.job.JobManager#instance", // and its scheduler proxies, below
            "gps.GpsModule#instance",
            "notification.NotificationHelper#instance",
            "camera.CameraManager2#instance",
            "camera2.CameraManager2#instance",
            "app.camera.CameraManager2#instance",
            "app.camera.CameraManager2#context",
            "app.camera2.CameraController#instance",
            "app.bluetooth.BluetoothDiscovery#instance",
            "app.bluetooth.BluetoothEnabler#instance",
            "app.bluetooth.model.BleBridge#instance",
            "scanner.ScannerManager#instance",
            "com.zenlaro.client.android.scanning.BarcodeScanner#instance",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            for (String singleton : SINGLETONS) {
                String[] name = singleton.split("#");
                Field field = Class.forName(name[0]).getDeclaredField(name[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field registered = Class.forName("com.zenlaro.client.android.push.PushListenerService").getField("registeredIds");
            ((Collection<?>) registered.get(null)).clear();
            for (JobApi api : JobApi.values()) {
                api.invalidateCachedProxy();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
