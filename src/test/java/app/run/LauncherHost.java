package app.run;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.robolectric.Robolectric;

/**
 * The launcher activity created as a new process creates it (onCreate only): its onCreate makes
 * the client proxy that the device parts reach the activity through. Start-up is not waited for.
 */
public class LauncherHost {

    /** The process-wide instances that hold the context or system services of the run that made them. */
    private static final String[] SINGLETONS = {"app.core2.ZenlaroClientProxy.proxy", "gps.GpsModule.instance",
            "app.bluetooth.model.BleBridge.instance", "app.bluetooth.BluetoothDiscovery.instance",
            "com.clj.fastble.BleManager.instance", "com.zenlaro.client.android.scanning.BarcodeScanner.instance",
            "scanner.ScannerManager.instance", "app.camera.CameraManager2.instance", "app.camera2.CameraController.instance",
            "camera.CameraManager2.instance", "camera2.CameraManager2.instance", "com.honeywell.barcode.DecodeManager.instance",
            "app.core2.PropertyStore.current", "app.core2.BaseSplashActivity.restartAlarmIntent",
            "app.masterdata.db.DatabaseManager.instance", "app.masterdata.db.DatabaseManager.helper",
            "com.evernote.android.job.JobManager.instance", "notification.NotificationHelper.instance",
            "app.bluetooth.BluetoothEnabler.instance"};

    /** Each test runs in a new application: as in a new process, none of those instances exists yet. */
    public static void newProcess() throws Exception {
        for (String name : SINGLETONS) {
            int dot = name.lastIndexOf('.');
            java.lang.reflect.Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static ZenlaroClientMain43 create() throws Exception {
        newProcess();
        return Robolectric.buildActivity(ZenlaroClientMain43.class).create().get();
    }
}
