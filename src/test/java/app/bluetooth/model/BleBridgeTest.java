package app.bluetooth.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Hashtable;

import app.core2.ZenlaroClientProxy;
import app.manager.ManagerFactory;
import app.run.AppSession;
import app.transport.TransportDriver;
import server.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class BleBridgeTest {

    @After
    public void stopServer() {
        SyncServer.stop();
    }

    @Test
    public void aScriptsBleScanSendsTheFoundDeviceToTheClientAsAnEvent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSession.launch(SyncServer.start(new File("stubs/sample-sync"), 0));
        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        // the start's sync is over before the test goes on
        for (int i = 0; i < 600 && !factory.getSyncManager().isStopped(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        TransportDriver scripts = factory.getPlatform().getTransportDriver();

        // MEL opens "BLE" (protocol 9) with the request as its JSON header
        Hashtable headers = new Hashtable();
        headers.put("JSON", "{\"operation\":\"SCANSTART\",\"event\":7}");
        scripts.openConnection((short) 9, (short) 0, "BLE", (short) 1, null, headers, new Hashtable(), 0, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice thermometer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(thermometer).setName("Thermometer");
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(1, new ScanResult(thermometer, null, -60, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        String sent = null;
        String taken = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BLE_TAG")) {
            if (item.msg.startsWith("jsonObject = {\"discoveredDevices\"")) {
                sent = item.msg.substring("jsonObject = ".length());
            }
            if (item.msg.startsWith("sendExternalEvent... retCode = ") && item.msg.endsWith("eventID = 7")) {
                taken = item.msg;
            }
            // nothing went wrong on the way
            assertFalse(item.msg, item.msg.contains("\"error\""));
        }
        JSONObject device = new JSONObject(sent).getJSONObject("discoveredDevices").getJSONObject("0");
        assertEquals("Thermometer", device.getString("name"));
        assertEquals("00:11:22:33:44:55", device.getString("deviceAddress"));
        assertEquals("disconnected", device.getString("state"));
        // the client's state machine took the event (-3: it found no data, -2: it expected no answer from 7)
        assertTrue(taken, taken.startsWith("sendExternalEvent... retCode = 1 "));
    }
}
